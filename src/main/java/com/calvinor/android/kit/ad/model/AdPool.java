/*
 * Holds one loaded batch of ad units with its load time, and lets callers pick a unit and check
 * whether the batch is empty or stale.
 */
package com.calvinor.android.kit.ad.model;

import java.util.List;

public final class AdPool {

    public List<AdUnit> units;
    public long loadedTime;

    public AdUnit pickUnit() {
        AdUnit pick;

        if(isEmpty()) {
            pick = null;
        } else {
            int size = units.size();
            if(size == 1) {
                pick = units.get(0);
            } else {
                // the current time serves as a cheap pseudo-random index
                long seed = System.currentTimeMillis();
                // The time is non-negative, so the remainder lies in 0..size-1; e.g. 1000 ms with
                // three units picks index 1.
                int index = (int)(seed % size);
                if(index > size - 1) {
                    index = 0;
                }
                pick = units.get(index);
            }
        }

        return pick;
    }

    public boolean isEmpty() {
        // A null list counts as empty, so pickUnit returns null instead of throwing.
        return units == null || units.isEmpty();
    }

    // the pool expires two hours after loading
    public boolean isExpired() {
        return loadedTime < System.currentTimeMillis() - 7200000L;
    }


}
