package com.zenlabex.mp3;

import android.net.Uri;
import android.widget.ArrayAdapter;

import app.main.listeners.TaskListener;
import app.main.tasks.AsyncTaskCall;

import com.zenlabex.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Puts the server's songs into the Dashboard's list and, for the user, name and email into the header. */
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
        new AsyncTaskCall(activity, this).execute("songs?email=" + Uri.encode(SessionManager.saved(activity, "email")));
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onEnd(String response, String errorCode, String errorDesc) {
        if (!errorCode.equals("0")) {
            return;
        }
        try {
            JSONObject json = new JSONObject(response);
            JSONArray titles = json.getJSONArray("songs");
            for (int i = 0; i < titles.length(); i++) {
                songs.add(titles.getString(i));
            }
            if (json.has("name")) {
                activity.headerName.setText(json.getString("name"));
                activity.headerEmail.setText(json.getString("email"));
            }
        } catch (JSONException e) {
            // A reply without songs leaves the list as it is.
        }
    }
}
