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

    public static void applyEditor(SharedPreferences.Editor editor) {
        apply(editor);
    }

    public static boolean commitEditor(SharedPreferences.Editor editor) {
        return commit(editor);
    }

    public static void save(SharedPreferences.Editor editor) {
        commit(editor);
    }
}
