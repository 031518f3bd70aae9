package com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

/**
 * A fragment without a view that starts an activity for a result and hands the result to a
 * callback, so a provider's menu action can wait for a picker or editor from any activity.
 */
public class ActivityResultFragment extends Fragment {

    public interface ResultCallback {
        void onResult(int resultCode, Intent data);
    }

    private static final int REQUEST = 7301;
    private ResultCallback callback;

    public static void startForResult(Activity activity, Intent intent, ResultCallback callback) {
        ActivityResultFragment fragment = new ActivityResultFragment();
        fragment.callback = callback;
        activity.getFragmentManager().beginTransaction().add(fragment, "soundProviderResult").commit();
        activity.getFragmentManager().executePendingTransactions();
        fragment.startActivityForResult(intent, REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST) return;
        if (getFragmentManager() != null) getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (callback != null) callback.onResult(resultCode, data);
    }
}
