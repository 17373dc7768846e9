package com.calvinor.android.common;

import android.content.SharedPreferences;

/**
 * Writes of preference edits: apply stores in the background, commit stores before it returns.
 */
public final class PrefsEditorUtils {

    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }

    public static boolean commit(SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
