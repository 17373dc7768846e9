/*
 * Holds one ad network's settings as public mutable fields, sorts by priority and can be
 * duplicated by a shallow field copy.
 */
package com.calvinor.android.kit.ad.model;

public final class AdNetworkConfig implements Cloneable, Comparable {
    public String networkId = "";
	public int type = 0;
    public String networkName  = "";
    public double ratio = 0L;
    public String appKey = "";
    public String positionId  = "";
    public String placeId  = "";
    public int priority = 0;
    public boolean enabled = false;

    @Override
    public final Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public int compareTo(Object another) {
        int priory = ((AdNetworkConfig) another).priority;
        if(priority < priory) {
            return -1;
        } else if(priority > priory) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Shallow copy through Object.clone; returns null if cloning throws, and clone() passes that
     * null on.
     */
    public AdNetworkConfig copy() {
        AdNetworkConfig copy = null;
        try {
            copy = (AdNetworkConfig)super.clone();
        } catch (Exception exception) {
        }
        return copy;
    }

}
