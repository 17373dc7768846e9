/*
 * Adds no methods to HashMap<String, String>; it only fixes the serialization version at 1.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 自定义笔记，key是股票id，value是自定义笔记。
 */
public class Notes extends HashMap<String, String> implements Serializable {

    private static final long serialVersionUID = 1L;

}
