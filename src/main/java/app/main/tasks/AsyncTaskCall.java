/*
 * Fetches one text reply from the API on a background thread and reports it to a TaskListener on
 * the main thread. The constructor builds the credential query once from saved preferences.
 * doInBackground appends that query to the server base plus a path, and onPostExecute unpacks the
 * three-slot result into onEnd.
 */
package app.main.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import app.main.listeners.TaskListener;

import com.zenlabex.mp3.R;

import java.net.URL;
import java.util.Scanner;

public class AsyncTaskCall extends AsyncTask<String, Void, String[]> {
    private final TaskListener listener;
    private final String server, session;

    public AsyncTaskCall(Context context, TaskListener listener) {
        this.listener = listener;
        server = context.getString(R.string.api_url);
        SharedPreferences saved = context.getSharedPreferences("session", Context.MODE_PRIVATE);
        // Missing credentials become empty values, giving "?email=&password=". Uri.encode escapes
        // characters such as @ and & so they cannot break the query.
        session = "?email=" + Uri.encode(saved.getString("email", ""))
                + "&password=" + Uri.encode(saved.getString("password", ""));
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
    }

    @Override
    protected String[] doInBackground(String... path) {
        // With no path argument the request goes to "verify". The session was captured at
        // construction, so credentials saved later need a new instance.
        try (Scanner in = new Scanner(new URL(server + (path.length == 0 ? "verify" : path[0]) + session).openStream())) {
            // The \A delimiter returns the whole stream as one token. An empty body makes next()
            // throw, which ends in the catch.
            String body = in.useDelimiter("\\A").next();
            String[] lines = body.split("\n", -1);
            // Slot one is the full body, slot two its first line (the code), slot three its second
            // line. For example, "0\n" yields code "0" and an empty description, while a reply
            // without any newline throws on lines[1] and becomes -2.
            return new String[]{body, lines[0], lines[1]};
        } catch (Exception e) {
            // -2 marks a local failure (connection, URL or reading) and carries the exception
            // message with no body.
            return new String[]{null, "-2", e.getMessage()};
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        listener.onEnd(result[0], result[1], result[2]);
    }
}
