/*
 * Abstract broadcast receiver that turns connectivity-change broadcasts into a single online or
 * offline callback. The filter is built in the constructor, and register and unregister both act
 * on the context given there. A subclass only implements onNetworkConnectivityChange, calls
 * register before it expects callbacks, and calls unregister afterwards.
 */
package net.selrovex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

public abstract class ConnectivityReceiver extends BroadcastReceiver {

    private Context mContext;
    private IntentFilter mFilter;

    public ConnectivityReceiver(Context context) {
        mContext = context;
        initializeFilter();
    }

    private void initializeFilter() {
        Log.d("ConnectivityReceiver", "registerConnectivityReceiver");
        mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("ConnectivityReceiver", "network action: " + action);
        // Other actions are ignored. The online flag comes from ConnectivityUtils, not from the
        // intent's extras.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            boolean online = ConnectivityUtils.isConnected(context);
            onNetworkConnectivityChange(online);
        }
    }

    public abstract void onNetworkConnectivityChange(boolean state);

    public void register() {
        mContext.registerReceiver(this, mFilter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }
}
