/*
 * Stores the position of the item clicked in a choice dialog in the data manager's selectedIndex,
 * which ImportClickListener uses to pick the file.
 */
package com.calvinor.android.smartstock;

import android.content.DialogInterface;

public final class SelectedIndexListener implements DialogInterface.OnClickListener {
	final DataManager dataManager;

    public SelectedIndexListener(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dataManager.selectedIndex = which;
    }
}
