/*
 * Batches quote refresh requests. Each start adds its comma-separated "symbols" extra to a pending
 * list kept in the "_pending_symbols" preferences, then posts a message to a private background
 * thread with a 5.5 second delay. The first such message to run takes and clears the whole pending
 * list, refreshes those quotes through QuoteFetcher, and broadcasts start, outcome and end
 * actions. Later messages from the same burst find the list empty and return. The service instance
 * lock guards the list on both sides, because starts arrive on the main thread while the handler
 * runs on its own thread.
 */
package com.calvinor.android.smartstock.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.QuoteFetcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Collects pending symbols and refreshes their quotes after a short delay
 * on a background thread.
 */
public class SymbolUpdateService extends Service {

    /**
     * Created in onCreate, which Android calls before any onStartCommand, so onStart can always
     * post to serviceHandler.
     */
    private volatile Looper looper;
    private volatile ServiceHandler serviceHandler;
    private String threadName;
    /**
     * Never set in this class, so onStartCommand always returns START_NOT_STICKY.
     */
    private boolean redeliver;

    public SymbolUpdateService(String threadName) {
        super();
        this.threadName = threadName;
    }

    public SymbolUpdateService() {
        // The timestamp only labels the background thread's name.
        this.threadName = "" + System.currentTimeMillis();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService["
                + threadName + "]");
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // With START_NOT_STICKY a killed service is not restarted for its pending messages.
        // Symbols already saved stay in preferences until a later run drains them.
        return redeliver ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        looper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Null elements are skipped but their separators are kept, so A, null, B joins to "A,,B". An
     * empty iterable gives "".
     */
    public static String join(Iterable<String> iterable, String separator) {
        Iterator<String> iterator = iterable.iterator();
        Object obj;
        StringBuffer buffer = new StringBuffer(256);
        while (iterator.hasNext()) {
            obj = iterator.next();
            if (obj != null) {
                buffer.append(obj);
            }
            if (iterator.hasNext()) {
                buffer.append(separator);
            }
        }
        return buffer.toString();
    }

    public void onStart(Intent intent, int startId) {
        String symbolString = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            symbolString = bundle.getString("symbols");
        }

        if (symbolString != null) {
            // Read, merge and write happen under the lock, so a drain in onHandleIntent cannot
            // clear the list between the read and the write.
            synchronized (SymbolUpdateService.this) {
                String existingSymbols;
                SharedPreferences sp = getSharedPreferences(
                        "_pending_symbols", MODE_PRIVATE);
                existingSymbols = sp.getString("symbols", null);

                List<String> existingSymbolList = new ArrayList<>();
                String[] array;
                if (existingSymbols != null) {
                    // Existing entries keep their order and empty pieces from doubled or trailing
                    // commas are dropped. New symbols are appended only if absent, so stored "A,B"
                    // plus incoming "B,C," becomes "A,B,C".
                    array = existingSymbols.split(",");
                    for (String symbol : array) {
                        if (!TextUtils.isEmpty(symbol)
                                && !existingSymbolList.contains(symbol)) {
                            existingSymbolList.add(symbol);
                        }
                    }
                }

                array = symbolString.split(",");
                for (String symbol : array) {
                    if (!TextUtils.isEmpty(symbol)
                            && !existingSymbolList.contains(symbol)) {
                        existingSymbolList.add(symbol);
                    }
                }

                if (existingSymbolList.size() > 0) {
                    existingSymbols = join(existingSymbolList, ",");
                    SharedPreferences.Editor ed = sp.edit();
                    ed.putString("symbols", existingSymbols);
                    PrefsEditorUtils.apply(ed);
                }
            }
        }
        // The message is posted even when no symbols arrived, so every start is matched by a
        // stopSelf call.
        Message msg = serviceHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        // The delay lets starts that arrive close together accumulate into one refresh.
        serviceHandler.sendMessageDelayed(msg, 5500);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            SymbolUpdateService.this.onHandleIntent((Intent) msg.obj);
            // stopSelf with a start id stops the service only if no later start has arrived, so an
            // earlier message cannot end the service while newer requests are queued.
            SymbolUpdateService.this.stopSelf(msg.arg1);
        }
    }

    private void onHandleIntent(Intent intent) {
        List<String> symbolList = new ArrayList<String>();
        synchronized (SymbolUpdateService.this) {
            SharedPreferences sp = getSharedPreferences(
                    "_pending_symbols", MODE_PRIVATE);
            String existingSymbols = sp.getString("symbols", null);
            String[] array;
            if (existingSymbols != null) {
                array = existingSymbols.split(",");
                for (String symbol : array) {
                    if (!TextUtils.isEmpty(symbol)
                            && !symbolList.contains(symbol)) {
                        symbolList.add(symbol);
                    }
                }
            }
            // An empty list returns without any broadcast.
            if (symbolList.size() == 0) {
                return;
            }
            SharedPreferences.Editor ed = sp.edit();
            // Cleared inside the lock, so symbols added after this point wait for the next
            // message.
            ed.remove("symbols");
            PrefsEditorUtils.apply(ed);
        }

        final Application application =
                (Application) getApplicationContext();
        sendBroadcast(new Intent(
                application.buildActionName("QUOTES_UPDATE_STARTED")));
        // QuoteFetcher reads a static application reference, which is set before each refresh.
        QuoteFetcher.app = application;
        int ret = QuoteFetcher.refreshQuotes(symbolList, true);

        // Return codes 2, 1, -2 and -1 map to cache hit, success, partial success and failure. Any
        // other value broadcasts an intent with no action, and QUOTES_UPDATE_END follows in every
        // case.
        Intent i = new Intent();
        if (ret == 2) {
            i.setAction(application.buildActionName(
                    "QUOTES_UPDATE_CACHE_HIT"));
        }
        if (ret == 1) {
            i.setAction(application.buildActionName(
                    "QUOTES_UPDATE_SUCCESSED"));
        }
        if (ret == -2) {
            i.setAction(application.buildActionName(
                    "QUOTES_UPDATE_SUCCESSED_PARTIALLY"));
        }
        if (ret == -1) {
            i.setAction(application.buildActionName(
                    "QUOTES_UPDATE_FAILED"));
        }
        sendBroadcast(i);
        sendBroadcast(new Intent(application.buildActionName(
                "QUOTES_UPDATE_END")));
    }
}
