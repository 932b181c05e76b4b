package com.js.jscom.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler on the main looper that holds its owner weakly and drops the messages that arrive
 * after the owner is gone.
 */
public class WeakHandler extends Handler {
    private final WeakReference<Object> owner;

    public WeakHandler(Object owner) {
        // The handler is bound to the main looper, so messages run on the UI thread whichever
        // thread created it.
        super(Looper.getMainLooper());
        this.owner = new WeakReference<Object>(owner);
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Messages still queue after the owner is collected; they are dropped here, not removed
        // from the queue.
        if (owner.get() != null)
            super.dispatchMessage(msg);
    }
}
