/*
 * Accepts any backup file whose name begins with P_ or ALL_, whatever its directory; the held data
 * manager is never consulted.
 */
package com.calvinor.android.smartstock;

import java.io.File;
import java.io.FilenameFilter;

public final class BackupNameFilter implements FilenameFilter {
	final DataManager dataManager;

    public BackupNameFilter(DataManager dataManager) {
        this.dataManager = dataManager;
    }
    public final boolean accept(File dir, String filename) {
    	return (filename.startsWith("P_") 
    			|| filename.startsWith("ALL_"));
    }
}
