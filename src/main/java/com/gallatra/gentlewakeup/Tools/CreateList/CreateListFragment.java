/*
 * Subclasses supply the list and its texts through the abstract methods. onCreate adds the name
 * row, the item category and the buttons, and onActivityCreated then fills the rows. Every edit
 * (rename, sort, shuffle, remove, add) goes through listChanged. listChanged calls onListChanged,
 * rebuilds every row and saves through onAppSettingChanged. The flags are read only in onCreate,
 * so they must be set before it runs.
 */
package com.gallatra.gentlewakeup.Tools.CreateList;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallatra.gentlewakeup.R;
import com.gallatra.gentlewakeup.SettingsStuff.BaseSettingsFragment;
import com.gallatra.gentlewakeup.Tools.ButtonPreference;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list editor: the list's name, one row per item (a tap calls onItemClicked, its button removes
 * it) and the buttons add, sort, shuffle and an extra one, as the flags say. Every change of the
 * list calls onListChanged and keeps the app settings.
 */
public abstract class CreateListFragment extends BaseSettingsFragment {
    /**
     * These take effect only if set before super.onCreate, because later changes add or remove no
     * buttons.
     */
    public boolean nameButtonExists = true;
    public boolean shuffleButtonExists = true;
    public boolean extraButtonExists = false;
    public boolean sortButtonExists = true;

    /**
     * Null when nameButtonExists was false, which is why updateUI checks it.
     */
    Preference namePreference;
    /**
     * Holds one ItemPreference per list entry. It is rebuilt, not updated, after each change.
     */
    PreferenceCategory items;
    /**
     * Null unless extraButtonExists is set. Its text comes from getExtraButtonText through
     * updateExtraButton.
     */
    ButtonPreference extraButton;

    /**
     * sort, shuffle, addNewItem and removeItem change this list in place, so it must be
     * modifiable.
     */
    public abstract List getList();

    public abstract String getTextString(int i);

    public abstract String getListName();

    public abstract void setListName(String name);

    /** The user asks for a new item; the subclass adds it with addNewItem when it has one. */
    public abstract void newItemRequested();

    /**
     * Serves as the comparator for sort, with the same sign rules as Comparator.compare.
     */
    public abstract int compareForSorting(Object object1, Object object2);

    public abstract void onListChanged();

    public abstract String getExtraButtonText();

    public abstract void onExtraButtonClicked();

    public abstract void onItemClicked(int i);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        setPreferenceScreen(screen);

        if (nameButtonExists) {
            namePreference = new Preference(context);
            namePreference.setTitle(R.string.list_name);
            namePreference.setOnPreferenceClickListener(preference -> {
                askListName();
                return true;
            });
            screen.addPreference(namePreference);
        }

        items = new PreferenceCategory(context);
        screen.addPreference(items);

        // The add button always exists. It only tells the subclass, which may then call
        // addNewItem.
        screen.addPreference(new ButtonPreference(context, "+", true, v -> newItemRequested()));
        if (sortButtonExists)
            screen.addPreference(new ButtonPreference(context, context.getString(R.string.list_sort), false, v -> sort()));
        if (shuffleButtonExists)
            screen.addPreference(new ButtonPreference(context, context.getString(R.string.list_shuffle), false, v -> shuffle()));
        if (extraButtonExists) {
            // Starts with empty text, which updateExtraButton replaces in onActivityCreated.
            extraButton = new ButtonPreference(context, "", false, v -> onExtraButtonClicked());
            screen.addPreference(extraButton);
        }
    }

    /** The rows are filled once the subclass's onCreate has set up what getTextString reads. */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateUI();
        updateExtraButton();
    }

    /**
     * Cancel leaves the name as it is. OK stores whatever was typed, empty text included, and
     * saves.
     */
    void askListName() {
        final EditText input = new EditText(context);
        input.setText(getListName());
        new AlertDialog.Builder(context)
                .setTitle(R.string.list_name)
                .setView(input)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    setListName(input.getText().toString());
                    listChanged();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    void sort() {
        // The cast turns the method reference into a Comparator over the raw list's Objects.
        Collections.sort(getList(), (Comparator<Object>) this::compareForSorting);
        listChanged();
    }

    void shuffle() {
        Collections.shuffle(getList());
        listChanged();
    }

    /**
     * i is the row's index, which matches the list position only because every change rebuilds all
     * rows.
     */
    void removeItem(int i) {
        getList().remove(i);
        listChanged();
    }

    /**
     * The subclass is told first, so the rows rebuilt next read its current state through
     * getTextString; saving comes last.
     */
    void listChanged() {
        onListChanged();
        notifyAllItemChanged();
        onAppSettingChanged();
    }

    /** Appends the item and returns its index. */
    @SuppressWarnings("unchecked")
    public int addNewItem(Object item) {
        // The index is read after listChanged; for example, adding to a list of 3 items returns 3.
        getList().add(item);
        listChanged();
        return getList().size() - 1;
    }

    /** Rebuilds the item rows from the list. */
    public void notifyAllItemChanged() {
        // Null until onCreate has run, so an earlier call does nothing.
        if (items == null)
            return;
        // Rebuilding every row keeps each row's index equal to its list position after removals
        // and reorders.
        items.removeAll();
        for (int i = 0; i < getList().size(); i++)
            items.addPreference(new ItemPreference(context, this, i));
    }

    public void updateExtraButton() {
        if (extraButton != null) {
            extraButton.setText(getExtraButtonText());
        }
    }

    @Override
    public void updateUI() {
        if (namePreference != null)
            namePreference.setSummary(getListName());
        notifyAllItemChanged();
    }

    /** The row of one item: its text, and a button that removes it. */
    static class ItemPreference extends Preference {
        final CreateListFragment list;
        final int index;

        ItemPreference(Context context, CreateListFragment list, int index) {
            super(context);
            this.list = list;
            this.index = index;
            setPersistent(false);
            // setOrder keeps the rows in list order inside the category.
            setOrder(index);
            // The title is read once here; a later text change shows only after
            // notifyAllItemChanged.
            setTitle(list.getTextString(index));
        }

        @Override
        protected View onCreateView(ViewGroup parent) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int padding = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
            row.setPadding(padding, 0, 0, 0);
            TextView text = new TextView(getContext());
            // The framework's title id lets super.onBindView put the preference title into this
            // TextView.
            text.setId(android.R.id.title);
            text.setTextSize(16);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button remove = new Button(getContext());
            remove.setId(android.R.id.button1);
            remove.setText(R.string.list_remove_item);
            // Not focusable, so a tap on the rest of the row still reaches onClick.
            remove.setFocusable(false);
            row.addView(remove);
            return row;
        }

        @Override
        protected void onBindView(View view) {
            super.onBindView(view);
            // The listener is set on every bind, so it always removes this row's own index.
            view.findViewById(android.R.id.button1).setOnClickListener(v -> list.removeItem(index));
        }

        @Override
        protected void onClick() {
            list.onItemClicked(index);
        }
    }
}
