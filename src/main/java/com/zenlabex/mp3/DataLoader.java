/*
 * Loads song titles from the API into a list adapter and, when the reply names a user, fills the
 * drawer header. Both load methods send the same songs request. The saved session in the query
 * decides whether a user comes back.
 */
package com.zenlabex.mp3;

import android.widget.ArrayAdapter;

import app.main.listeners.TaskListener;
import app.main.tasks.AsyncTaskCall;

import java.util.Arrays;

public class DataLoader implements TaskListener {
    public final ArrayAdapter<String> songs;
    private final BaseActivity activity;

    DataLoader(BaseActivity activity) {
        this.activity = activity;
        songs = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
    }

    public void loadForGuest() {
        new AsyncTaskCall(activity, this).execute("songs");
    }

    public void loadForUser() {
        loadForGuest(); // the call sends the saved session
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEnd(String response, String errorCode, String errorDesc) {
        // Any other code, including -2 for a failed request, leaves the list and the header
        // untouched.
        if (errorCode.equals("0")) {
            String[] lines = response.split("\n", -1);
            // The reply is split into lines. Index 2 holds the name, index 3 the email, and every
            // line from index 4 on is a title. For example, "0\n\nAnn\nann@x\nA\nB" appends A and
            // B. addAll appends to whatever the adapter already holds.
            songs.addAll(Arrays.asList(lines).subList(4, lines.length));
            // An empty email line means a guest reply, so the guest header stays.
            if (!lines[3].isEmpty()) {
                activity.headerName.setText(lines[2]);
                activity.headerEmail.setText(lines[3]);
            }
        }
    }
}
