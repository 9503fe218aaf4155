/*
 * Forwards every broadcast it receives to a single listener as a bare callback and ignores the
 * intent's contents. The filter used when registering it therefore decides what triggers the
 * listener.
 */
package com.seltebex.texaspoker.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到 Play 的 com.android.vending.billing.PURCHASES_UPDATED 广播时通知监听者。
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With a null listener, broadcasts are simply dropped.
        if (mListener != null) {
            mListener.receivedBroadcast();
        }
    }
}
