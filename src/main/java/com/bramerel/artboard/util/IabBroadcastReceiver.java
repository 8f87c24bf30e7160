package com.bramerel.artboard.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that forwards every received broadcast to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * Notified whenever the receiver gets a broadcast.
     */
    public interface BroadcastListener {
        void onBroadcastReceived();
    }

    /**
     * May be null, and then broadcasts are ignored.
     */
    private final BroadcastListener listener;

    public IabBroadcastReceiver(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(listener != null)
            listener.onBroadcastReceived();
    }
}
