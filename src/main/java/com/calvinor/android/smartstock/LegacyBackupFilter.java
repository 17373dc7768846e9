/*
 * Selects backup names that start with P_ or ALL_ and do not contain V3; the migration thread
 * converts these files to V3 exports.
 */
package com.calvinor.android.smartstock;

import java.io.File;
import java.io.FilenameFilter;

final class LegacyBackupFilter implements FilenameFilter {
	final DataManager dataManager;

    LegacyBackupFilter(DataManager dataManager) {
        this.dataManager = dataManager;
    }
    public final boolean accept(File dir, String filename) {
    	return ((filename.startsWith("P_") 
    			|| filename.startsWith("ALL_"))
    			&& !filename.contains("V3")
    	);
    }
}
