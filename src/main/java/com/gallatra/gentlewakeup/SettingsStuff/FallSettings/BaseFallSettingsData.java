package com.gallatra.gentlewakeup.SettingsStuff.FallSettings;

import android.content.Intent;

/**
 * The fall-asleep settings a fall screen edits (the sleep timer's or the power nap's).
 */
public class BaseFallSettingsData {
    public FallSettingsHandler fallSettingsHandler;

    public void toIntent(Intent intent) {
        intent.putExtra("fallSettingsHandler", fallSettingsHandler);
    }

    public void fromIntent(Intent intent) {
        fallSettingsHandler = (FallSettingsHandler) intent.getSerializableExtra("fallSettingsHandler");
    }
}
