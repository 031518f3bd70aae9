package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.AppCompatActivityWithPermissionProxy;

/**
 * Base of every settings screen. The screen's data travels in its intent: the fragment reads it
 * from there, every change is written back into it and it is the screen's result. Back returns
 * it (RESULT_OK once something changed), superOnBackPressed cancels.
 */
public class BaseSettingsActivity extends AppCompatActivityWithPermissionProxy {
    /** The fragment of this screen; it receives the results of the sub-screens it opens. */
    public BaseSettingsFragment mPrefFragment;

    private Fragment.SavedState fragmentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A recreated screen builds its fragment anew in its onCreate (see addSettingsFragment),
            // so the framework must not bring back the old one: that one would run its onCreate
            // before the screen has handed it its sound manager, vibrator and so on.
            savedInstanceState.remove("android:fragments");
            Intent intent = savedInstanceState.getParcelable("settingsIntent");
            if (intent != null)
                setIntent(intent);
            fragmentState = savedInstanceState.getParcelable("settingsFragmentState");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the fragment as the screen's content. Its data is read from the intent at once; its
     * onCreate runs after the screen's onCreate, so fields the screen sets on it after this call
     * are there. A recreated screen gives the new fragment the state the old one saved.
     */
    public void addSettingsFragment(BaseSettingsFragment fragment, Bundle savedInstanceState) {
        mPrefFragment = fragment;
        fragment.readData(this);
        if (savedInstanceState != null && fragmentState != null)
            fragment.setInitialSavedState(fragmentState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /** Writes the data the screen edits into the intent. */
    protected void putData(Intent intent) {
        if (mPrefFragment != null)
            mPrefFragment.baseSettingsData.toIntent(intent);
    }

    /** Back hands the edited data back to the opener. */
    @Override
    public void onBackPressed() {
        if (mPrefFragment != null)
            mPrefFragment.keepResult();
        finish();
    }

    /** Back without a result: the opener sees RESULT_CANCELED. */
    public void superOnBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mPrefFragment != null && mPrefFragment.isAdded()) {
            putData(getIntent());
            outState.putParcelable("settingsFragmentState", getFragmentManager().saveFragmentInstanceState(mPrefFragment));
        }
        outState.putParcelable("settingsIntent", getIntent());
        super.onSaveInstanceState(outState);
    }
}
