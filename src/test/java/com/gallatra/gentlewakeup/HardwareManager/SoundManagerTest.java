/*
 * Exercises SoundManager against Robolectric's media player shadow, where every sound is set to
 * last 300 ms. One test plays an internal sound and checks that the music stream is raised to its
 * maximum while playing and set back to the user's level on stop. The other starts an intro that
 * is followed by a looping sound and checks the player's volume and looping at each stage.
 * SoundManager.mediaPlayer is static, so both tests read the player through the class rather than
 * the instance.
 */
package com.gallatra.gentlewakeup.HardwareManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundInternal;
import com.gallatra.gentlewakeup.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    Context context = RuntimeEnvironment.getApplication();
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    /**
     * JUnit makes a new test instance per test, so each test gets its own SoundManager, while
     * mediaPlayer stays shared.
     */
    SoundManager soundManager = new SoundManager(context);

    @Before
    public void setUp() {
        // every sound lasts 300 ms
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Level 3 stands for the user's own volume, which the tests expect to find again
        // afterwards.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    }

    @Test
    public void systemVolumeIsRaisedWhilePlayingAndGivenBackOnStop() {
        soundManager.startSound(context, 0.5f, false, true, false, new SoundInternal("waves", "Waves"), AudioManager.STREAM_MUSIC, true);
        assertTrue(soundManager.isPlaying());
        // While playing, the stream is at its maximum level, whatever the user had set.
        assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The 0.5f passed in becomes the player's own volume, checked on the left channel.
        assertEquals(0.5f, shadowOf(SoundManager.mediaPlayer).getLeftVolume(), 0.001);
        soundManager.setVolume(0.2f);
        assertEquals(0.2f, shadowOf(SoundManager.mediaPlayer).getLeftVolume(), 0.001);

        // 400 ms passes the 300 ms length, so this non-looping sound has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(soundManager.isPlaying());
        soundManager.stop();
        // Stopping gives back the stream level of 3 that was set before playing.
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void introIsFollowedByTheLoopingSoundAtTheUsersVolume() {
        soundManager.start(0.4f, true, false, false, Tools.getRawResource(context, "relax"), null,
                Tools.getRawResource(context, "sleep"), AudioManager.STREAM_MUSIC, false);
        // The intro starts silent and is not looped.
        assertEquals(0f, shadowOf(SoundManager.mediaPlayer).getLeftVolume(), 0.001);
        assertFalse(SoundManager.mediaPlayer.isLooping());

        // After 2000 ms the 300 ms intro is long over and the second sound has taken its place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertTrue(soundManager.isPlaying());
        assertTrue(SoundManager.mediaPlayer.isLooping());
        // The looping sound plays at the 0.4f volume passed to start, and in this call the stream
        // stays at 3.
        assertEquals(0.4f, shadowOf(SoundManager.mediaPlayer).getLeftVolume(), 0.001);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Here stop returns 0, and nothing is playing afterwards.
        assertEquals(0, soundManager.stop());
        assertFalse(soundManager.isPlaying());
    }
}
