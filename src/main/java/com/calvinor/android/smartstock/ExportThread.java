/*
 * Runs exportBackup off the UI thread with the in-memory portfolios, alarms and notes and a
 * generated file name. It then posts to the handler to dismiss the progress dialog and show the
 * result message.
 */
package com.calvinor.android.smartstock;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public final class ExportThread extends Thread {
    final DataManager dataManager;
    final Handler handler;
    final Context context;
    final ProgressDialog dialog;

    public ExportThread(DataManager dataManager, Handler handler, Context context, ProgressDialog dialog) {
        this.dataManager = dataManager;
        this.handler = handler;
        this.context = context;
        this.dialog = dialog;
    }

    public final void run() {
        // Reads the fields directly rather than through the lazy getters. Null transactions make
        // the export read the transaction store.
        final String result = dataManager.exportBackup(dataManager.portfolios, dataManager.alarms, dataManager.notes, null, null);
        handler.post(new Runnable() {
            public final void run() {
                if(context == null)
                	return;
                if(dialog != null)
                	dialog.dismiss();
                DataManager.showMessage(context, result);                    
            }
        });
    }
}
