/*
 * Watches the default network. start shows a toast when no network is active, then registers this
 * callback so that onConnected runs whenever a default network becomes available.
 */
package com.zenlabex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.widget.Toast;

import com.zenlabex.mp3.R;

public class ConnectionHelper extends ConnectivityManager.NetworkCallback {
    private final Context context;
    private final Runnable onConnected;

    public ConnectionHelper(Context context, Runnable onConnected) {
        this.context = context;
        this.onConnected = onConnected;
    }

    public void start() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager.getActiveNetworkInfo() == null) {
            Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
        }
        // Registration goes ahead even after the toast. If a default network already exists,
        // onAvailable is delivered right after registering, so onConnected can run at once.
        manager.registerDefaultNetworkCallback(this);
    }

    @Override
    public void onAvailable(Network network) {
        onConnected.run();
    }
}
