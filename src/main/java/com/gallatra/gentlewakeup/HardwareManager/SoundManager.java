package com.gallatra.gentlewakeup.HardwareManager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.Tools.Tools;

/**
 * Plays one sound at a time (one MediaPlayer for the whole app) on a given audio stream.
 * The volume (0..1) is the player's; with useSystemVolume the stream's own volume is raised to
 * its maximum while playing, so the scale reaches the device maximum, and the user's level comes
 * back on stop. Without it, the scale ends at the user's current stream volume.
 */
public class SoundManager {

    public static MediaPlayer mediaPlayer;

    private static final long FADE_IN_MS = 1500;
    private static final int FADE_STEPS = 15;

    private final Context context;
    private final AudioManager audioManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean playing = false;
    private float volume = 0;
    private int stream = AudioManager.STREAM_MUSIC;
    private int storedStreamVolume = -1;
    private boolean hasAudioFocus = false;
    private int fadeStep = FADE_STEPS;
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> { };

    public SoundManager(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Plays a provider (a playlist plays its current sound). requestAudioFocus: other apps pause
     * their audio while this plays; fadeoutOnly: start at the volume at once instead of fading in.
     */
    public void startSound(Context context, float volume, boolean loop, boolean useSystemVolume, boolean requestAudioFocus, SoundProvider soundProvider, int audioStream, boolean fadeoutOnly) {
        SoundProvider sp = soundProvider == null ? null : soundProvider.getPlayableProvider(context);
        if (sp == null) {
            Tools.debugLogger.addLog("SoundManager", "nothing to play");
            return;
        }
        start(volume, loop, useSystemVolume, requestAudioFocus, sp.getRawResource(context), sp.getUri(), sp.getRawResource(context), audioStream, fadeoutOnly);
    }

    /**
     * Plays firstRawRes (or uri when firstRawRes is 0); with loop, loopRawRes follows and repeats
     * (the same sound loops when both are equal).
     */
    public void start(float volume, boolean loop, boolean useSystemVolume, boolean requestAudioFocus, int firstRawRes, Uri uri, final int loopRawRes, int audioStream, boolean fadeoutOnly) {
        releasePlayer();
        playing = false;
        handler.removeCallbacksAndMessages(null);
        this.volume = volume;
        this.stream = audioStream;
        if (useSystemVolume && storedStreamVolume < 0) {
            storedStreamVolume = audioManager.getStreamVolume(stream);
            audioManager.setStreamVolume(stream, audioManager.getStreamMaxVolume(stream), 0);
        }
        if (requestAudioFocus && !hasAudioFocus) {
            hasAudioFocus = audioManager.requestAudioFocus(focusListener, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
        final boolean loopSame = firstRawRes == loopRawRes || firstRawRes == 0;
        mediaPlayer = createPlayer(firstRawRes, uri, loop && loopSame);
        if (mediaPlayer == null) return;
        if (loop && !loopSame) {
            mediaPlayer.setOnCompletionListener(mp -> {
                MediaPlayer next = createPlayer(loopRawRes, null, true);
                releasePlayer();
                mediaPlayer = next;
                playing = next != null;
                if (next != null) {
                    applyVolume(this.volume);
                    next.start();
                }
            });
        } else if (!loop) {
            mediaPlayer.setOnCompletionListener(mp -> playing = false);
        }
        playing = true;
        fadeStep = fadeoutOnly ? FADE_STEPS : 0;
        applyVolume(fadeoutOnly ? volume : 0);
        mediaPlayer.start();
        if (!fadeoutOnly) handler.postDelayed(this::fadeIn, FADE_IN_MS / FADE_STEPS);
    }

    private void fadeIn() {
        if (fadeStep >= FADE_STEPS || mediaPlayer == null) return;
        fadeStep++;
        applyVolume(volume * fadeStep / FADE_STEPS);
        handler.postDelayed(this::fadeIn, FADE_IN_MS / FADE_STEPS);
    }

    private MediaPlayer createPlayer(int rawRes, Uri uri, boolean loop) {
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(stream).build());
            mp.setDataSource(context, rawRes != 0 ? Uri.parse("android.resource://" + context.getPackageName() + "/" + rawRes) : uri);
            mp.setLooping(loop);
            mp.prepare();
            return mp;
        } catch (Exception e) {
            Tools.debugLogger.addException(e);
            mp.release();
            return null;
        }
    }

    private void applyVolume(float v) {
        if (mediaPlayer != null) mediaPlayer.setVolume(v, v);
    }

    /** Changes the volume (0..1) of the playing sound; ends a running fade-in. */
    public void setVolume(float volume) {
        this.volume = volume;
        fadeStep = FADE_STEPS;
        applyVolume(volume);
    }

    public boolean isPlaying() {
        return playing;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                Tools.debugLogger.addException(e);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Stops and gives back the stream volume and audio focus; -1 when playing had no player. */
    public int stop() {
        int result = (playing && mediaPlayer == null) ? -1 : 0;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        playing = false;
        if (storedStreamVolume >= 0) {
            audioManager.setStreamVolume(stream, storedStreamVolume, 0);
            storedStreamVolume = -1;
        }
        if (hasAudioFocus) {
            audioManager.abandonAudioFocus(focusListener);
            hasAudioFocus = false;
        }
        return result;
    }

    public void stopPlayingForDestroy() {
        stop();
    }
}
