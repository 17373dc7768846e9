package com.calvinor.android.common.utils;

/**
 * Settings of the rate-this-app prompt. AbsApplication only keeps a reference field of this type;
 * the prompt itself is built by the launcher from the kit_rate_* strings.
 */
public final class AppRaterConfig {
}
