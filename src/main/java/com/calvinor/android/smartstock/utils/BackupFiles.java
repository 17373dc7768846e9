package com.calvinor.android.smartstock.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Backup files live in a folder named after the package on external storage.
 */
public final class BackupFiles {

    public static File getBackupDir(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * The whole file as UTF-8 text, trimmed; null when the file is empty.
     */
    public static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            String text = new String(out.toByteArray(), "UTF-8").trim();
            return text.length() == 0 ? null : text;
        } finally {
            in.close();
        }
    }
}
