/*
 * An empty marker type that both FullQuote and GoogleFullQuote implement.
 */
package com.calvinor.android.smartstock.model;

public interface FullQuoteInterface {

}
