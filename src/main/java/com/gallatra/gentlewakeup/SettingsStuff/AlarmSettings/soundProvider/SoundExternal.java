/*
 * Describes a sound outside the app, a file path or uri in soundName, and lets the user replace
 * it. getUri turns that string into a uri, and getPlayableProvider checks the uri before playing.
 * onMenuAction, chosen by selectMode, either starts the system picker through
 * ActivityResultFragment or shows a text dialog; both end in chosen, which stores the new location
 * and name and calls the listener.
 */
package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.io.File;

/**
 * A sound file of the user's, soundName being its uri or path. Its menu action lets the user
 * pick one: "select" opens the system's audio file picker, "selectByString" asks for a path or
 * web address.
 */
public class SoundExternal extends SoundProvider {

    /**
     * Compared ignoring case with "select" and "selectByString"; any other value, such as the ""
     * set by chosen or by SoundProviderHandler, falls back to the base action, which only calls
     * the listener.
     */
    public String selectMode;

    public SoundExternal(String soundName, String displayName, String selectMode) {
        this.soundName = soundName;
        this.displayName = displayName;
        this.selectMode = selectMode;
    }

    @Override
    public SoundProviderHandler.SoundProviderType getType() {
        return SoundProviderHandler.SoundProviderType.EXTERN;
    }

    @Override
    public Uri getUri() {
        // A plain path such as /music/a.mp3 has no scheme, so Uri.parse would give a uri without
        // one; Uri.fromFile gives a file uri, which the scheme check in getPlayableProvider relies
        // on.
        if (soundName.startsWith("/")) return Uri.fromFile(new File(soundName));
        return Uri.parse(soundName);
    }

    /** Nothing chosen, or a local file that is gone, can not play; web addresses are not checked. */
    @Override
    public SoundProvider getPlayableProvider(Context context) {
        if (soundName == null || soundName.isEmpty()) return null;
        Uri uri = getUri();
        if ("file".equals(uri.getScheme())) return new File(uri.getPath()).exists() ? this : null;
        // For a content uri, a read descriptor is opened and closed at once to test that it can
        // still be read; any exception on the way makes the sound unplayable.
        if ("content".equals(uri.getScheme())) {
            try {
                context.getContentResolver().openAssetFileDescriptor(uri, "r").close();
            } catch (Exception e) {
                return null;
            }
        }
        return this;
    }

    @Override
    public void onMenuAction(final Activity activity, final Context context, Activity resultActivity, final SoundProviderListener listener) {
        if ("select".equalsIgnoreCase(selectMode)) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("audio/*");
            ActivityResultFragment.startForResult(resultActivity, intent, (resultCode, data) -> {
                if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return;
                Uri uri = data.getData();
                try {
                    // Asks to keep read access to the picked document beyond this session; if that
                    // is refused the sound is still taken and the exception is only logged.
                    context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (SecurityException e) {
                    Tools.debugLogger.addException(e);
                }
                chosen(uri.toString(), queryName(context, uri), listener);
            });
        } else if ("selectByString".equalsIgnoreCase(selectMode)) {
            final EditText input = new EditText(context);
            input.setText(soundName);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.enter_sound_location)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        String location = input.getText().toString().trim();
                        // A blank entry leaves the sound as it was; otherwise the last path
                        // segment, e.g. song.mp3 of /music/song.mp3, becomes the name, or the
                        // whole location when there is none.
                        if (!location.isEmpty()) chosen(location, Uri.parse(location).getLastPathSegment(), listener);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            super.onMenuAction(activity, context, resultActivity, listener);
        }
    }

    private void chosen(String location, String name, SoundProviderListener listener) {
        soundName = location;
        displayName = name == null ? location : name;
        // Clearing selectMode makes a later onMenuAction fall through to the base action instead
        // of asking again.
        selectMode = "";
        if (listener != null) listener.onMenuActionFinished();
    }

    private static String queryName(Context context, Uri uri) {
        // Asks the content provider for the document's display name; with no row or on an
        // exception, the uri's last path segment is used.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            Tools.debugLogger.addException(e);
        }
        return uri.getLastPathSegment();
    }
}
