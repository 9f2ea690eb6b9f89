/*
 * Callbacks around one request: onStart before it runs, onEnd with body, code and error text.
 */
package app.main.listeners;

public interface TaskListener {
    void onStart();

    void onEnd(String response, String errorCode, String errorDesc);
}
