/*
 * Lists all stored countdowns from the app settings' countdownListHandler and manages them through
 * the generic CreateListFragment. The activity sets up the list with the extra and sort buttons
 * and without the name and shuffle buttons. Each row shows the text and next date, and is marked
 * inactive when it is missing from the filtered list. The filtered list is rebuilt on create, on
 * list changes, on filter changes and after an edit. Tapping an item opens CountdownEasyActivity
 * with a per-index preference postfix. On return the entry is reloaded from shared preferences
 * under that postfix; a new item goes through CountdownChooseActivity first and is then opened for
 * editing.
 */
package com.gallatra.gentlewakeup.SettingsStuff.Countdown;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsActivity;
import com.gallatra.gentlewakeup.Tools.CreateList.CreateListFragment;
import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CountdownListActivity extends BaseSettingsActivity {
    CountdownListFragment prefFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefFragment = new CountdownListFragment();
        prefFragment.nameButtonExists = false;
        prefFragment.shuffleButtonExists = false;
        prefFragment.extraButtonExists = true;
        prefFragment.sortButtonExists = true;
        addSettingsFragment(prefFragment, savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The fragment's app-setting change hook runs before super finishes the activity.
        prefFragment.onAppSettingChanged();
        super.onBackPressed();
    }

    public static class CountdownListFragment extends CreateListFragment {
        /**
         * Same value as CountdownEasyActivity.CHOOSE_COUNTDOWN_SETTINGS; here it marks results
         * from creating a new countdown.
         */
        final int CHOOSE_COUNTDOWN_SETTINGS = 9;

        public final static int COUNTDOWN_SETTINGS = 1;
        /**
         * Cached result of getFilteredList, used only to mark rows inactive; every change to the
         * list or filter must rebuild it.
         */
        ArrayList<CountdownSettings> filteredList;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            filteredList = baseSettingsData.mAppSettings.countdownListHandler.getFilteredList();
        }

        @Override
        public List getList() {
            return baseSettingsData.mAppSettings.countdownListHandler.countdownList;
        }

        @Override
        public String getTextString(int i) {

            Calendar now = Calendar.getInstance();
            CountdownSettings countdownSettings = baseSettingsData.mAppSettings.countdownListHandler.countdownList.get(i);
            // Example row: text "Trip" with a future date gives "Trip - <date time>", plus "
            // (inactive)" when the entry is not in filteredList.
            String result = countdownSettings.countdownText + " - " +
                    countdownSettings.getDateTimeString(context, now, false);
            if (!filteredList.contains(countdownSettings)) {
                result += " (" + activity.getString(R.string.inactive) + ")";
            }

            return result;
        }

        @Override
        public void setListName(String s) {

        }

        @Override
        public void onItemClicked(int i) {
            BaseCountdownData baseCountdownData = new BaseCountdownData();
            // The list entry itself is put in the data, not a new object.
            baseCountdownData.countdownSettings =
                    baseSettingsData.mAppSettings.countdownListHandler.countdownList.get(i);
            // For i = 3 the postfix is "countdownListIndex3". The editor's updateUI saves under
            // this key, and onActivityResult reads the entry back from it using position.
            baseCountdownData.countdownPostFix = "countdownListIndex" + String.valueOf(i);
            baseCountdownData.position = i;
            CountdownBaseFragment.openCountdownSubSettings(this, baseSettingsData, baseCountdownData,
                    COUNTDOWN_SETTINGS, CountdownEasyActivity.class);
        }

        @Override
        public String getListName() {
            return "Countdowns";
        }

        @Override
        public void onListChanged() {
            filteredList = baseSettingsData.mAppSettings.countdownListHandler.getFilteredList();
        }

        @Override
        public String getExtraButtonText() {
            String result = context.getString(R.string.mode)+": ";

            result += Tools.entryForValue(
                    baseSettingsData.mAppSettings.countdownListHandler.countdownFilter,
                    getResources().getStringArray(R.array.countdownModeShortEntries),
                    getResources().getStringArray(R.array.countdownModeValues));
            return result;
        }

        @Override
        public void onExtraButtonClicked() {
            String[] entries = getResources().getStringArray(R.array.countdownModeEntries);
            final CharSequence[] values = getResources().getStringArray(R.array.countdownModeValues);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.countdown_present);
            builder.setItems(entries, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which)
                {
                    baseSettingsData.mAppSettings.countdownListHandler.countdownFilter = values[which].toString();
                    filteredList = baseSettingsData.mAppSettings.countdownListHandler.getFilteredList();
                    notifyAllItemChanged();
                    updateExtraButton();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public int compareForSorting(Object object1, Object object2) {
            CountdownSettings countdownSettings1 = (CountdownSettings) object1;
            CountdownSettings countdownSettings2 = (CountdownSettings) object2;
            Calendar now = Calendar.getInstance();
            // Both targets use the same "now", so items sort by their next repeat time. Explicit
            // comparisons avoid the overflow a long subtraction cast to int could cause.
            long time1 = countdownSettings1.getTargetTimeWithRepeat(now).getTimeInMillis();
            long time2 = countdownSettings2.getTargetTimeWithRepeat(now).getTimeInMillis();
            if (time1 < time2) {
                return -1;
            } else if (time1 > time2) {
                return 1;
            }
            return 0;
        }

        @Override
        public void newItemRequested() {
            BaseCountdownData countdownData = new BaseCountdownData();
            // Starts from an empty CountdownSettings; the choose screen returns the chosen
            // countdown.
            countdownData.countdownSettings = new CountdownSettings("");
            CountdownBaseFragment.openCountdownSubSettings(this, baseSettingsData, countdownData, CHOOSE_COUNTDOWN_SETTINGS,
                    CountdownChooseActivity.class);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // Only successful results change the list, but the UI and extra button are refreshed
            // after every result, including cancels.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == COUNTDOWN_SETTINGS) {
                    // coming back from a countdown
                    BaseCountdownData countdownData = new BaseCountdownData();
                    countdownData.fromIntent(data, context);
                    // Overwrites the entry at the returned position with the values the editor
                    // saved under the returned postfix.
                    baseSettingsData.mAppSettings.countdownListHandler.countdownList.get(countdownData.position).
                            getSettings(Tools.getSettings(context), countdownData.countdownPostFix);
                    filteredList = baseSettingsData.mAppSettings.countdownListHandler.getFilteredList();
                    notifyAllItemChanged();
                    onAppSettingChanged();
                } else if (requestCode == CHOOSE_COUNTDOWN_SETTINGS) {
                    BaseCountdownData countdownData = new BaseCountdownData();
                    countdownData.fromIntent(data, context);
                    // addNewItem returns the new item's index, which is opened straight away in
                    // the editor as if tapped.
                    onItemClicked(addNewItem(countdownData.countdownSettings));
                }
            }
            updateUI();
            updateExtraButton();
        }
    }
}
