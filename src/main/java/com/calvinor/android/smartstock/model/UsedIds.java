/*
 * Maps each old symbol id to its replacement and back, using two parallel lists matched by index.
 * For example, "TSE:OSPTX" returns "INDEXTSI:OSPTX" and the reverse lookup works the same way. The
 * old list is checked first, and an id in neither list gives null.
 */
package com.calvinor.android.smartstock.model;

import java.util.Arrays;
import java.util.List;

public class UsedIds {
    private static List<String> oldIds = Arrays.asList("TSE:OSPTX", "CVE:OSPVX");
    private static List<String> newIds = Arrays.asList("INDEXTSI:OSPTX", "INDEXTSI:JX");

    public static String findAlias(String id) {
        int index = oldIds.indexOf(id);
        if (index >= 0) {
            return newIds.get(index);
        } else
            index = newIds.indexOf(id);
        if (index >= 0) {
            return oldIds.get(index);
        } else {
            return null;
        }
    }
}
