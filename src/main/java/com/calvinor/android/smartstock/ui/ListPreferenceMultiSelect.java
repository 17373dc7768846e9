/*
 * Lets a preference hold several choices instead of one. The dialog shows its entries as check
 * boxes, and the chosen entry values are stored as one string joined by newlines. The selection
 * array holds the check state of each entry and is shared by the dialog's click handlers,
 * selectCurrentValues and onDialogClosed. Before each dialog opens, the stored string is split
 * back into checks. On OK, at most three checked values are written back. The neutral button
 * clears every check and saves an empty value.
 */
package com.calvinor.android.smartstock.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import com.calvinor.android.smartstockcn.R;

import java.util.Arrays;

public class ListPreferenceMultiSelect extends ListPreference {

    /**
     * One flag per entry, at the same index as getEntries and getEntryValues; it is rebuilt
     * whenever the entries change, which drops any previous checks.
     */
    private boolean[] selection;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getEntries() != null) {
            this.selection = new boolean[getEntries().length];
        }
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        this.selection = new boolean[entries.length];
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        final CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // Entries and values must both exist and pair up one to one, because selection is indexed
        // by entry position and matched by value position.
        if (entries == null) {
            throw new IllegalStateException("ListPreferenceMultiSelect entries null value : " + getValue());
        }

        if (entryValues == null) {
            throw new IllegalStateException("ListPreferenceMultiSelect entryValues null value : " + getValue());
        }

        if (entries.length != entryValues.length) {
            throw new IllegalStateException("ListPreferenceMultiSelect length not match " + entries.length + " : "
                    + entryValues.length + " & value : " + getValue());
        }

        // Runs before setMultiChoiceItems so the dialog opens with the stored values already
        // checked.
        selectCurrentValues();

        builder.setMultiChoiceItems(entries, selection, new DialogInterface.OnMultiChoiceClickListener() {
            public final void onClick(DialogInterface dialog, int position, boolean newVal) {
                // Only records the tick; nothing is saved until the dialog closes.
                selection[position] = newVal;
            }
        });

        // change the title of dialog
        builder.setTitle(R.string.home_item_dialog_title);

        builder.setNeutralButton(R.string.home_item_remove_all, /* 不是系统资源 */
        new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // Clears every check, then saves the empty string if the change listener accepts
                // it; with an empty value the trailing-newline trim is skipped.
                for (int i = 0; i < selection.length; i++) {
                    selection[i] = false;
                }
                CharSequence[] entryValues = getEntryValues();
                String value = "";
                if (entryValues != null && callChangeListener(value)) {
                    // save the
                    // value
                    String valueToSave = value.toString();
                    if (valueToSave.length() > 0) {
                        valueToSave = valueToSave.substring(0, valueToSave.length() - 1);
                    }
                    setValue(valueToSave);
                }
            }
        });
    }

    /**
     * Prepares the values that are used for the default selection. So the dialog can display them.
     */
    private void selectCurrentValues() {

        CharSequence[] entryValues = getEntryValues();
        String value = getValue();

        String[] selected = null;
        // checks left from a cancelled dialog are dropped
        Arrays.fill(selection, false);

        // an empty or missing value means nothing is selected
        if (value == null || "".equals(value)) {
            selected = null;
        } else {
            // Stored values are separated by newlines, so "AAA\nBBB" gives two values; each is
            // trimmed and matched against the entry values, and a value with no match is ignored.
            selected = value.split("\n");
        }

        if (selected != null) {
            for (int i = 0; i < selected.length; i++) {
                String trimmedValue = selected[i].trim();
                for (int j = 0; j < entryValues.length; j++) {
                    if (entryValues[j].equals(trimmedValue)) {
                        selection[j] = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * When the dialog is closed, the values are saved in the Shared Preferences file.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = getEntryValues();
        // Cancel or back leaves the stored value untouched.
        if (positiveResult && entryValues != null) {
            int selectedStocks = 0;
            StringBuffer value = new StringBuffer();
            for (int i = 0; i < entryValues.length; i++) {
                if (selection[i] == true) {
                    // Stops at three checked entries: with five boxes ticked, the first three in
                    // entry order are kept, a toast is shown, and the rest are dropped.
                    if (selectedStocks >= 3) {
                        Toast.makeText(getContext(), R.string.home_items_max_value, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    value.append(entryValues[i]).append("\n");
                    selectedStocks++;
                }
            }
            if (callChangeListener(value)) {
                // save the
                // value
                String valToSave = value.toString();
                // Drops the newline after the last value, so "AAA\nBBB\n" is saved as "AAA\nBBB";
                // with nothing checked the saved value is empty.
                if (valToSave.length() > 0) {
                    valToSave = valToSave.substring(0, valToSave.length() - 1);
                }
                setValue(valToSave);
            }
        }
    }
}
