/*
 * A list of NewsGroup entries with ArrayList behavior, marked Serializable.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.util.ArrayList;

public class News extends ArrayList<NewsGroup> implements Serializable {

}
