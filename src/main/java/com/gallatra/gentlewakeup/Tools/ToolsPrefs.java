package com.gallatra.gentlewakeup.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.text.InputType;
import android.widget.EditText;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsData;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;

import java.util.ArrayList;
import java.util.Set;

/** Part of Tools (see Tools.java); merged into Tools.java. */
public abstract class ToolsPrefs extends ToolsSound {

    /** Removes the row from whichever group holds it, nested categories included. */
    public static void removePreference(PreferenceFragment preferenceFragment, Preference preference) {
        if (preference != null)
            removeFromGroup(preferenceFragment.getPreferenceScreen(), preference);
    }

    static boolean removeFromGroup(PreferenceGroup group, Preference preference) {
        if (group.removePreference(preference))
            return true;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child instanceof PreferenceGroup && removeFromGroup((PreferenceGroup) child, preference))
                return true;
        }
        return false;
    }

    /** The entry shown for the value; the value itself when the list has no such value. */
    public static String entryForValue(String value, ListPreference listPreference) {
        return entryForValue(value, listPreference.getEntries(), listPreference.getEntryValues());
    }

    public static String entryForValue(String value, CharSequence[] entries, CharSequence[] values) {
        for (int i = 0; entries != null && values != null && i < values.length && i < entries.length; i++)
            if (values[i].toString().equals(value))
                return entries[i].toString();
        return value == null ? "" : value;
    }

    public static String entryForValue(int value, CharSequence[] entries, CharSequence[] values) {
        return entryForValue(String.valueOf(value), entries, values);
    }

    public static String entryAsNumberForValue(int value, ListPreference listPreference) {
        return entryForValue(String.valueOf(value), listPreference);
    }

    /** The entries of the chosen values, in the list's order, separated by commas. */
    public static CharSequence entriesForMultiValues(Set<String> values, MultiSelectListPreference preference) {
        CharSequence[] entries = preference.getEntries();
        CharSequence[] entryValues = preference.getEntryValues();
        String result = "";
        for (int i = 0; i < entryValues.length && i < entries.length; i++)
            if (values.contains(entryValues[i].toString()))
                result = result.isEmpty() ? entries[i].toString() : result + ", " + entries[i];
        return result;
    }

    public static void removeEntryFromListPreference(ListPreference listPreference, String value) {
        CharSequenceArrayPair pair = withoutValue(listPreference.getEntries(), listPreference.getEntryValues(), value);
        listPreference.setEntries(pair.entries);
        listPreference.setEntryValues(pair.entryValues);
    }

    public static void removeEntryFromMultiSelectListPreference(MultiSelectListPreference preference, String value) {
        CharSequenceArrayPair pair = withoutValue(preference.getEntries(), preference.getEntryValues(), value);
        preference.setEntries(pair.entries);
        preference.setEntryValues(pair.entryValues);
        Set<String> chosen = preference.getValues();
        if (chosen.contains(value)) {
            chosen.remove(value);
            preference.setValues(chosen);
        }
    }

    static CharSequenceArrayPair withoutValue(CharSequence[] entries, CharSequence[] values, String value) {
        ArrayList<CharSequence> keptEntries = new ArrayList<CharSequence>();
        ArrayList<CharSequence> keptValues = new ArrayList<CharSequence>();
        for (int i = 0; i < values.length; i++)
            if (!values[i].toString().equals(value)) {
                keptEntries.add(entries[i]);
                keptValues.add(values[i]);
            }
        return new CharSequenceArrayPair(keptEntries.toArray(new CharSequence[keptEntries.size()]),
                keptValues.toArray(new CharSequence[keptValues.size()]));
    }

    /**
     * Asks for a number (negative ones if signed, with decimals if decimal). OK with a number
     * calls the listener; anything that is no number is ignored.
     */
    public static void showGetNumberDialog(Context context, String title, String initialText, boolean signed,
                                           boolean decimal, final ListenerNumberResult listener) {
        final EditText input = new EditText(context);
        int type = InputType.TYPE_CLASS_NUMBER;
        if (signed)
            type |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        if (decimal)
            type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        input.setInputType(type);
        input.setText(initialText);
        input.setSelectAllOnFocus(true);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Float number = parseNumber(input.getText().toString(), signed, decimal);
                    if (number != null)
                        listener.onNumberResult(number);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    static Float parseNumber(String text, boolean signed, boolean decimal) {
        try {
            float number = Float.parseFloat(text.trim().replace(',', '.'));
            if ((!signed && number < 0) || (!decimal && number != Math.round(number)) || Float.isNaN(number) || Float.isInfinite(number))
                return null;
            return number;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static void showMessage(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The premium gate of a row, for the product the screen is opened for
     * (baseSettingsData.mInAppInfo). See the form with the product.
     */
    public static void lockPreference(Preference preference, PreferenceFragment preferenceFragment, Context context,
                                      Activity activity, BaseSettingsData baseSettingsData, int requestCode,
                                      Preference.OnPreferenceChangeListener onPreferenceChangeListener,
                                      Preference.OnPreferenceClickListener onPreferenceClickListener) {
        lockPreference(preference, preferenceFragment, context, activity, baseSettingsData, baseSettingsData.mInAppInfo,
                requestCode, onPreferenceChangeListener, onPreferenceClickListener);
    }

    /**
     * The premium gate of a row. While the product is not unlocked the row shows a lock, and a tap
     * or change opens the premium screen for the product with requestCode (the setting stays as
     * it is); once it is unlocked the listeners work. A null listener keeps the one set before.
     */
    public static void lockPreference(Preference preference, PreferenceFragment preferenceFragment, Context context,
                                      Activity activity, BaseSettingsData baseSettingsData, InAppInfo product,
                                      int requestCode, Preference.OnPreferenceChangeListener onPreferenceChangeListener,
                                      Preference.OnPreferenceClickListener onPreferenceClickListener) {
        new LockGate(preference, preferenceFragment, context, baseSettingsData, product, requestCode,
                onPreferenceChangeListener, onPreferenceClickListener,
                drawableByName(context, "lock"), preference.getIcon()).install();
    }

    /** The gate with the image lockImage (a name ending in "_l") while locked, the same name without "_l" after. */
    public static void lockPreferenceWithImage(Preference preference, PreferenceFragment preferenceFragment, Context context,
                                               Activity activity, BaseSettingsData baseSettingsData, int requestCode,
                                               String lockImage, Preference.OnPreferenceChangeListener onPreferenceChangeListener,
                                               Preference.OnPreferenceClickListener onPreferenceClickListener) {
        String unlockedImage = lockImage.endsWith("_l") ? lockImage.substring(0, lockImage.length() - 2) : lockImage;
        Drawable unlocked = drawableByName(context, unlockedImage);
        new LockGate(preference, preferenceFragment, context, baseSettingsData, baseSettingsData.mInAppInfo, requestCode,
                onPreferenceChangeListener, onPreferenceClickListener, drawableByName(context, lockImage),
                unlocked != null ? unlocked : preference.getIcon()).install();
    }

    /** The gate with the images named after the row's key: key + "_l" while locked, key after. */
    public static void lockPreferenceWithImageFromKeyname(Preference preference, PreferenceFragment preferenceFragment,
                                                          Context context, Activity activity, BaseSettingsData baseSettingsData,
                                                          int requestCode, Preference.OnPreferenceChangeListener onPreferenceChangeListener,
                                                          Preference.OnPreferenceClickListener onPreferenceClickListener) {
        lockPreferenceWithImage(preference, preferenceFragment, context, activity, baseSettingsData, requestCode,
                preference.getKey() + "_l", onPreferenceChangeListener, onPreferenceClickListener);
    }

    /** Once the screen's product is unlocked, its categories lose the "(premium)" in their titles. */
    public static void removePremiumTextFromCategory(PreferenceFragment preferenceFragment, Context context,
                                                     BaseSettingsData baseSettingsData) {
        if (isUnlocked(context, baseSettingsData, baseSettingsData.mInAppInfo))
            removePremiumText(preferenceFragment.getPreferenceScreen(), context.getString(R.string.premium_category_marker));
    }

    static void removePremiumText(PreferenceGroup group, String marker) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child instanceof PreferenceCategory && child.getTitle() != null)
                child.setTitle(child.getTitle().toString().replace(marker, "").trim());
            if (child instanceof PreferenceGroup)
                removePremiumText((PreferenceGroup) child, marker);
        }
    }

    /** A product is unlocked when the settings say so; no product means nothing to unlock. */
    public static boolean isUnlocked(Context context, BaseSettingsData baseSettingsData, InAppInfo product) {
        return product != null && baseSettingsData.mAppSettings != null
                && baseSettingsData.mAppSettings.isUnlocked(product.productId, Tools.getSettings(context));
    }

    static Drawable drawableByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getDrawable(id);
    }

    /** The listeners of a locked row: they let the row's own listeners run only once unlocked. */
    static class LockGate implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        final Preference preference;
        final PreferenceFragment preferenceFragment;
        final Context context;
        final BaseSettingsData baseSettingsData;
        final InAppInfo product;
        final int requestCode;
        final Preference.OnPreferenceChangeListener onChange;
        final Preference.OnPreferenceClickListener onClick;
        final Drawable lockedIcon;
        final Drawable unlockedIcon;

        LockGate(Preference preference, PreferenceFragment preferenceFragment, Context context,
                 BaseSettingsData baseSettingsData, InAppInfo product, int requestCode,
                 Preference.OnPreferenceChangeListener onChange, Preference.OnPreferenceClickListener onClick,
                 Drawable lockedIcon, Drawable unlockedIcon) {
            this.preference = preference;
            this.preferenceFragment = preferenceFragment;
            this.context = context;
            this.baseSettingsData = baseSettingsData;
            this.product = product;
            this.requestCode = requestCode;
            this.onChange = onChange != null ? onChange : preference.getOnPreferenceChangeListener();
            this.onClick = onClick != null ? onClick : preference.getOnPreferenceClickListener();
            this.lockedIcon = lockedIcon;
            this.unlockedIcon = unlockedIcon;
        }

        void install() {
            preference.setOnPreferenceChangeListener(this);
            preference.setOnPreferenceClickListener(this);
            showState();
            if (preferenceFragment instanceof BaseSettingsFragment)
                ((BaseSettingsFragment) preferenceFragment).lockedPreferences.add(this::showState);
        }

        boolean locked() {
            return !isUnlocked(context, baseSettingsData, product);
        }

        void showState() {
            boolean locked = locked();
            Drawable icon = locked ? lockedIcon : unlockedIcon;
            if (icon != null || !locked)
                preference.setIcon(icon);
        }

        void openPremium() {
            Intent intent = new Intent();
            intent.setClassName(context, "com.gallatra.gentlewakeup.SettingsStuff.PremiumPreferenceActivity");
            baseSettingsData.toIntent(intent);
            intent.putExtra("inAppInfo", product);
            preferenceFragment.startActivityForResult(intent, requestCode);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if (locked()) {
                // a switch's tap goes on to onPreferenceClick, which opens the premium screen
                if (!(preference instanceof TwoStatePreference))
                    openPremium();
                return false;
            }
            return onChange == null || onChange.onPreferenceChange(preference, newValue);
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (locked()) {
                // the tap opened a dialog row's dialog first: no value is picked in it
                if (preference instanceof DialogPreference && ((DialogPreference) preference).getDialog() != null)
                    ((DialogPreference) preference).getDialog().dismiss();
                openPremium();
                return true;
            }
            return onClick != null && onClick.onPreferenceClick(preference);
        }
    }
}
