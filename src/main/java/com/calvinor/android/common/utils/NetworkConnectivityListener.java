/*
 * Forwards connectivity broadcasts to the Handlers in handlers as messages. startListening
 * registers the receiver once and keeps the context, and stopListening unregisters it through that
 * same context. A repeated call to either does nothing while the listening flag already matches.
 * Callers fill handlers directly.
 */
package com.calvinor.android.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Watches connectivity changes; on each one every handler in handlers gets a message whose what
 * is the handler's value and whose arg1 is 1 when connected, 0 when not.
 */
public class NetworkConnectivityListener {
    public Map<Handler, Integer> handlers = new HashMap<Handler, Integer>();
    private Context context;
    private boolean listening;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops any broadcast that arrives after stopListening has cleared the flag.
            if (!listening || !ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            boolean connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            // Iterating a copy keeps the loop apart from changes made to handlers while the
            // messages go out.
            for (Map.Entry<Handler, Integer> entry : new HashMap<Handler, Integer>(handlers).entrySet()) {
                // Message.obtain sets the handler as the target, so sendMessage delivers it with
                // what set to the map value.
                Message message = Message.obtain(entry.getKey(), entry.getValue());
                message.arg1 = connected ? 1 : 0;
                entry.getKey().sendMessage(message);
            }
        }
    };

    public synchronized void startListening(Context context) {
        if (!listening) {
            this.context = context;
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            listening = true;
        }
    }

    public synchronized void stopListening() {
        if (listening) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                // Ignore
            }
            // Releases the context so it is not held after stopping.
            context = null;
            listening = false;
        }
    }
}
