/*
 * Static flags shared across the process. SessionManager.isLoggedIn rewrites isLogged on every
 * check.
 */
package com.zenlabex.utils;

public class AppState {
    public static boolean isLogged, isMainRunning;
}
