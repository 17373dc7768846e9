package com.calvinor.android.smartstock;

/**
 * The billing keys. They are hidden in the published code and none is given here, so the billing
 * helper gets an empty key and verifies no purchase.
 */
public final class LicenseKeys {

    public static String getPublicKey() {
        return "";
    }

    public static String getLicenseKey() {
        return "";
    }
}
