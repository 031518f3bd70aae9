/*
 * Checks that Tools.checkPlayListIncrement steps a preset playlist through its sounds and wraps
 * back to the first. currentSound asks the handler for its provider and then for the playable one,
 * which reads the playlist state back from the settings. Because of that, each step is seen only
 * if checkPlayListIncrement wrote it to the settings.
 */
package com.gallatra.gentlewakeup.Tools;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToolsSoundTest {

    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences settings = Tools.getSettings(context);

    /** The handler reads the playlist from the settings anew, as the alarm does after each play. */
    String currentSound(SoundProviderHandler handler) {
        return handler.getSoundProvider(context).getPlayableProvider(context).soundName;
    }

    @Test
    public void playlistMovesToItsNextSoundAndWraps() {
        // the preset water sounds: waves, rain, creek
        SoundProviderHandler handler = new SoundProviderHandler(SoundProviderHandler.SoundProviderType.PLAYLIST, "playlist10", "Water", "soundPlaylist");
        assertEquals("waves", currentSound(handler));
        // With the last flag true, either value of the third flag advances the playlist: waves to
        // rain to creek, and from the third of three back to waves.
        Tools.checkPlayListIncrement(handler.getSoundProvider(context), settings, false, true);
        assertEquals("rain", currentSound(handler));
        Tools.checkPlayListIncrement(handler.getSoundProvider(context), settings, true, true);
        assertEquals("creek", currentSound(handler));
        Tools.checkPlayListIncrement(handler.getSoundProvider(context), settings, false, true);
        assertEquals("waves", currentSound(handler));

        // while its product is locked the playlist stays where it is
        Tools.checkPlayListIncrement(handler.getSoundProvider(context), settings, false, false);
        assertEquals("waves", currentSound(handler));
        assertEquals(0, ((SoundPlaylist) handler.getSoundProvider(context)).currentIndex);
    }
}
