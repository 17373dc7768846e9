/*
 * Orders File objects by last-modified time, newest first, by comparing the second file's time
 * with the first's; any other element type fails the cast.
 */
package com.calvinor.android.smartstock;

import java.io.File;
import java.util.Comparator;

public final class NewestFirstComparator implements Comparator {
	final DataManager dataManager;

    public NewestFirstComparator(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public final int compare(Object o1, Object o2) {
        File f1 = (File)o1;
        File f2 = (File)o2;
        return Long.valueOf(f2.lastModified()).compareTo(Long.valueOf(f1.lastModified()));
    }
}
