package com.calvinor.android.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A handler that keeps only a weak reference to its owner (an activity, fragment or the
 * application), so a pending message never keeps the owner alive. Messages that arrive after the
 * owner is gone or the target was cleared are dropped.
 */
public abstract class ActivityHandler extends Handler {
    final WeakReference<Object> target;

    public ActivityHandler(Object owner) {
        target = new WeakReference<Object>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        Object owner = target.get();
        if (owner != null) {
            handleMessage(msg, owner);
        }
    }

    public abstract void handleMessage(Message msg, Object owner);
}
