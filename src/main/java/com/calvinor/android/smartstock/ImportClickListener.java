/*
 * Handles confirmation of the import dialog. While a non-cancelable progress dialog shows, a
 * worker thread reads the backup file at the data manager's selectedIndex. On a valid result it
 * replaces the in-memory portfolios, alarms and notes, saves each, and replaces the transaction
 * store's contents. The message is posted back through a Handler, which dismisses the progress
 * dialog and shows it. selectedIndex must already point into files.
 */
package com.calvinor.android.smartstock;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.calvinor.android.smartstock.model.Alarms;
import com.calvinor.android.smartstock.model.Notes;
import com.calvinor.android.smartstock.model.RawTransaction;
import com.calvinor.android.smartstockcn.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ImportClickListener implements android.content.DialogInterface.OnClickListener {
    final DataManager dataManager;
    final Context context;
    final File files[];

    public ImportClickListener(DataManager dataManager, Context context, File files[]) {
        this.dataManager = dataManager;
        this.context = context;
        this.files = files;
    }

    public final void onClick(DialogInterface dialog, int which) {
    	// A negative selection skips the import and shows no dialog.
    	if(dataManager.selectedIndex < 0)
    		return;
        final ProgressDialog progressDialog = ProgressDialog.show(context, null, (new StringBuilder()).append(context.getString(R.string.set_import)).append(" .....").toString(), true);
        progressDialog.setCancelable(false);
        // The Handler binds to the thread handling the click, so the posted runnable runs there
        // rather than on the worker.
        final Handler handler = new Handler();
        (new Thread() {
            public final void run() {
            	DataManager.ImportResult importResult = dataManager.readImportFile(files[dataManager.selectedIndex]);
            	String message = importResult.message;
            	if(importResult.valid) {
            	// A P_ file leaves alarms and notes null, so their save calls write nothing for
            	// them.
            	dataManager.portfolios = (ArrayList)importResult.portfolios;
            	dataManager.alarms = (Alarms)importResult.alarms;
            	dataManager.notes = (Notes)importResult.notes;
            	List<RawTransaction> transactions = importResult.transactions;            	
            	
            	dataManager.savePortfolios();
            	dataManager.saveAlarms();
            	dataManager.saveNotes();
            	
            	// The store is emptied on every valid import, so a file without transactions
            	// leaves it empty.
            	dataManager.transactionStore.clearAll();
            	if(transactions != null && transactions.size() > 0) {
            		dataManager.transactionStore.importTransactions(transactions);
            	}
            	}
            	
                handler.post(new Runnable() {
                    public final void run() {
	                    if(context == null)
	                    	return;
	                    if(progressDialog != null)
	                        progressDialog.dismiss();
	                    DataManager.showMessage(context, message);                    
                    }
                });
            }
        }).start();
    }
}
