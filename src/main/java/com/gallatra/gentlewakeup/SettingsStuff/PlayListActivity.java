/*
 * Edits a sound playlist inside a settings screen. The activity restores a SoundProviderHandler
 * from the saved state or from the launching intent, resolves it to a SoundPlaylist, and hands
 * that playlist and a new SoundManager to the nested list fragment. The fragment gives the generic
 * list editor it extends the playlist's items, name and display texts. It adds items through two
 * chained dialogs: first a sound category, then a sound within that category. The playlist is
 * written to the shared settings on back and on every instance-state save, and both paths rely on
 * the fields that onCreate fills.
 */
package com.gallatra.gentlewakeup.SettingsStuff;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.gallatra.gentlewakeup.HardwareManager.SoundManager;
import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundExternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundInternal;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundPlaylist;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProvider;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderHandler;
import com.gallatra.gentlewakeup.SettingsStuff.AlarmSettings.soundProvider.SoundProviderListener;
import com.gallatra.gentlewakeup.Tools.CharSequenceArrayPair;
import com.gallatra.gentlewakeup.Tools.CreateList.CreateListFragment;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayListActivity extends BaseSettingsActivity {

    /**
     * Kept so that savePlaylist and onBackPressed can reach the playlist and sound manager held by
     * the fragment.
     */
    PlayListFragment prefFragment;

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The assignment inside the call keeps the reference, so the following lines can fill the
        // fragment's soundManager and soundPlaylist right after it is added.
        addSettingsFragment(prefFragment = new PlayListFragment(), savedInstanceState);

        prefFragment.soundManager = new SoundManager(this);

        SoundProviderHandler soundProviderHandler = null;
        // A restored state takes precedence; on a first start the handler comes from the intent
        // extra, and both sources use the key "soundProviderHandler", so the launching intent must
        // carry one.
        if (savedInstanceState != null) {
            soundProviderHandler = ((SoundProviderHandler) savedInstanceState.getSerializable("soundProviderHandler"));
        } else {
            soundProviderHandler = ((SoundProviderHandler) getIntent().getSerializableExtra("soundProviderHandler"));
        }
        // The cast requires the handler to resolve to a playlist provider; any other provider type
        // throws ClassCastException here.
        prefFragment.soundPlaylist = (SoundPlaylist) soundProviderHandler.getSoundProvider(this);
    }

    void savePlaylist() {
        SharedPreferences.Editor edit = Tools.getSettings(this).edit();
        // Clamps a stale index before saving: with 3 items and currentIndex 3 the index is reset
        // to 0, and an empty list also gets 0.
        if (prefFragment.soundPlaylist.currentIndex >= prefFragment.soundPlaylist.playList.size()) { prefFragment.soundPlaylist.currentIndex = 0; }
        prefFragment.soundPlaylist.putSettings(edit);
        // commit writes synchronously, so the values are stored before the caller continues to
        // finish or save the activity.
        edit.commit();
    }

    public void onBackPressed() {
        // Stops any preview started from the sound dialog before the playlist is saved and the
        // screen closes.
        prefFragment.soundManager.stop();
        savePlaylist();
        super.onBackPressed();
    }

    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savePlaylist();
        // The bundle carries only the handler that was originally passed in; the edits themselves
        // reach the settings through savePlaylist on the line above.
        savedInstanceState.putSerializable("soundProviderHandler", ((SoundProviderHandler) getIntent().getSerializableExtra("soundProviderHandler")));
        super.onSaveInstanceState(savedInstanceState);
    }

    // ********************************************  Fragment and Listener  ***********************************************************
    public static class PlayListFragment extends CreateListFragment {
        /**
         * Filled by the activity after the fragment is created; used to stop preview playback when
         * a sound is picked.
         */
        public SoundManager soundManager;
        SoundPlaylist soundPlaylist;

        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Returns the playlist's own list object, not a copy.
         */
        public List getList() { return soundPlaylist.playList; }
        public String getTextString(int i) {
            SoundProvider soundProvider = soundPlaylist.playList.get(i);
            return Tools.soundProviderGetDisplayNameErrorCheck(context, soundProvider);
        }
        public String getListName() { return soundPlaylist.name; }
        public void setListName(String name) { soundPlaylist.name = name; }
        public void newItemRequested() {
            // Flow: category dialog, then sound dialog, then the chosen provider's menu action,
            // and only then the premium check and addNewItem.
            Tools.debugLogger.addLog("", "Playlist newItemRequested");
            // first select a category like natural sounds, home sounds, ....
            final String[] categoryEntries = context.getResources().getStringArray(R.array.soundCategoryEntries);
            // The entry picked by the user is looked up in entryValues with the same index, so the
            // pair's two arrays must stay aligned.
            final CharSequenceArrayPair categoryPair = Tools.removeSoundCategoriesForPlaylist(context.getResources().getStringArray(R.array.soundCategoryValues), categoryEntries);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.make_selection);
            builder.setItems(categoryPair.entries, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Tools.debugLogger.addLog("", "category builder onClick");
                    // now select which sound or category of sound from that category
                    ArrayList<String> psv = new ArrayList<String>();
                    ArrayList<String> ps = new ArrayList<String>();

                    // special category: all sounds - we create lists of the other categories
                    if (categoryPair.entryValues[which].toString().equalsIgnoreCase("soundAll")) {
                        // "soundAll" fills ps with display names and psv with values from the
                        // other categories instead of reading a single resource pair.
                        Tools.setAllSoundsForArrayList(context, activity, false, categoryPair.entryValues[which].toString(), ps, psv);
                    } else {
                        // Arrays are found by name: a category value "soundNaturalSleep" reads
                        // "soundNaturalSleepValues" here and "soundNaturalSleepEntries" below.
                        String[] values = activity.getResources().getStringArray(activity.getResources().getIdentifier(categoryPair.entryValues[which].toString() + "Values", "array", activity.getPackageName()));
                        psv = new ArrayList<String>(Arrays.asList(values));
                        values = activity.getResources().getStringArray(activity.getResources().getIdentifier(categoryPair.entryValues[which].toString() + "Entries", "array", activity.getPackageName()));
                        ps = new ArrayList<String>(Arrays.asList(values));
                    }

                    // Copied to arrays first because ps and psv are cleared next and reused as
                    // output lists of the premium-note helper.
                    final CharSequence[] catentries = ps.toArray(new CharSequence[ps.size()]);
                    final CharSequence[] catentryValues = psv.toArray(new CharSequence[psv.size()]);

                    // we don't care if they are locked or not. we will be more strict when it is already added to the playlist

                    ps.clear();
                    psv.clear();
                    Tools.addPremiumNoteAndPlaylistToSoundNamesArrayList(baseSettingsData, catentries, catentryValues, ps, psv, false, context);

                    final CharSequence[] entries = ps.toArray(new CharSequence[ps.size()]);
                    // finalPs holds the values and finalPs1 the display names; the click index
                    // into entries is used for both lists.
                    final ArrayList<String> finalPs = psv;
                    final ArrayList<String> finalPs1 = ps;
                    AlertDialog.Builder secondBuilder = new AlertDialog.Builder(context);
                    secondBuilder.setTitle(R.string.make_selection);
                    secondBuilder.setItems(entries, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Tools.debugLogger.addLog("", "sound builder onClick");
                            soundManager.stop(); // stop playing sound

                            final SoundProvider sp;
                            // The values "select" and "selectByString" become external providers
                            // that run their own picking step; any other value becomes an internal
                            // sound with its value and display name.
                            if (finalPs.get(which).equalsIgnoreCase("select")) {
                                sp = new SoundExternal("", "", "select");
                            } else if (finalPs.get(which).equalsIgnoreCase("selectByString")) {
                                sp = new SoundExternal("", "", "selectByString");
                            } else {
                                sp = new SoundInternal(finalPs.get(which), finalPs1.get(which));
                            }
                            // The item is added only in the callback, after the provider's menu
                            // action has finished.
                            sp.onMenuAction(activity, context, activity, new SoundProviderListener() {
                                @Override
                                public void onMenuActionFinished() {
                                    Tools.debugLogger.addLog("", "soundProvider onMenuActionFinished");
                                    // While the app is locked, a premium melody opens the premium
                                    // screen with request code 901 instead of being added.
                                    if (!baseSettingsData.mAppSettings.isUnlocked(baseSettingsData.mInAppInfo.productId, Tools.getSettings(context)) &&
                                            Tools.isPremiumMelody(finalPs.get(which), false)) {
                                        ((BaseSettingsActivity) activity).mPrefFragment.openSubSettings(901, PremiumPreferenceActivity.class);
                                    } else {
                                        addNewItem(sp);
                                    }
                                }
                            });
                        }                // end onClick activity
                    });
                    AlertDialog soundDialog = secondBuilder.create();
                    soundDialog.show();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        /**
         * Returning 0 for every pair makes all items compare as equal.
         */
        public int compareForSorting(Object lhs, Object rhs) { return 0; }
        public void onListChanged() {}
        public String getExtraButtonText() { return null; }
        public void onExtraButtonClicked() {}
        public void onItemClicked(int j) {}
  }

}
