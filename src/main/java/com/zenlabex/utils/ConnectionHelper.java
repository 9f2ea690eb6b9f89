package com.zenlabex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.zenlabex.mp3.R;

public class ConnectionHelper {
    private final Context context;
    private final Runnable onConnected;

    public ConnectionHelper(Context context, Runnable onConnected) {
        this.context = context;
        this.onConnected = onConnected;
    }

    /** Tells when there is no connection, and runs the callback each time one becomes available. */
    public void start() {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Toast.makeText(context, R.string.no_connection, Toast.LENGTH_LONG).show();
        }
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network available) {
                onConnected.run();
            }
        });
    }
}
