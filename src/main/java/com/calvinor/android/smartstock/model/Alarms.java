/*
 * Alarms maps string keys to sets of Alarm objects and can prune the expired ones in place.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class Alarms extends HashMap<String, HashSet<Alarm>> implements Serializable {
    
    private static final long serialVersionUID = 5070086775919542451L;

    /**
     * Removes alarms through each set's own iterator, so deletion during the walk goes through
     * Iterator.remove. Sets left empty stay in the map under their key. Returns true if at least
     * one alarm was removed; any exception during the walk ends it, and the flag reached so far is
     * returned.
     */
    public synchronized boolean checkExpired() {
        boolean hasExpiredItems = false;
        Collection<HashSet<Alarm>> valueSet = this.values();
        try {
            for (Iterator<HashSet<Alarm>> iterator = valueSet.iterator(); iterator.hasNext();) {
                HashSet<Alarm> alarms = iterator.next();
                if (alarms != null) {
                    Iterator<Alarm> alarmIterator = alarms.iterator();
                    if (alarmIterator != null) {
                        while (alarmIterator.hasNext()) {
                            Alarm alarm = alarmIterator.next();
                            if (alarm != null) {
                                if (alarm.isExpired()) {
                                    alarmIterator.remove();
                                    hasExpiredItems = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return hasExpiredItems;
    }
    
}
