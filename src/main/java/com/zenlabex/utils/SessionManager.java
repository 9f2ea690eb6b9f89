/*
 * Stores the login in private shared preferences named "session" and drives the login and error
 * dialogs. Every save recreates the activity, so a fresh BaseActivity builds a new loader that
 * reads the new session. Logging out means saving empty strings, and isLoggedIn treats an empty
 * email as logged out. The context must be an Activity for save and a BaseActivity for the dialog
 * methods.
 */
package com.zenlabex.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zenlabex.mp3.BaseActivity;
import com.zenlabex.mp3.R;

public class SessionManager {
    private final Context context;

    public SessionManager(Context context) {
        this.context = context;
    }

    private void save(String email, String password) {
        // apply() updates the in-memory preferences immediately and writes to disk later. The
        // recreated activity's AsyncTaskCall therefore reads the new values.
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("email", email).putString("password", password).apply();
        ((Activity) context).recreate();
    }

    public boolean isLoggedIn() {
        // Also caches the result in AppState.isLogged. Only the email is checked, so an email
        // saved with an empty password still counts as logged in.
        return AppState.isLogged = !context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("email", "").isEmpty();
    }

    public void setupWindow(Window window) {
        window.setStatusBarColor(context.getColor(R.color.colorPrimaryDark));
    }

    /**
     * Works as a toggle: when logged in, a click logs out at once with no dialog; otherwise it
     * opens the login form.
     */
    public void handleLoginClick() {
        if (isLoggedIn()) {
            save("", "");
            return;
        }
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        EditText email = new EditText(context), password = new EditText(context);
        // The fixed ids text1 and text2 let code holding activeDialog, such as the tests, find
        // these fields.
        email.setId(android.R.id.text1);
        email.setHint(R.string.email);
        password.setId(android.R.id.text2);
        password.setHint(R.string.password);
        form.addView(email);
        form.addView(password);
        ((BaseActivity) context).activeDialog = new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setTitle(R.string.login).setView(form).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.login, (dialog, which) ->
                        save(email.getText().toString(), password.getText().toString())).show();
    }

    public void showErrorMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Confirming this dialog clears the saved session and recreates the activity, so an error
     * always ends in guest mode.
     */
    public void showErrorDialog(String title, String message) {
        ((BaseActivity) context).activeDialog = new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> save("", "")).show();
    }
}
