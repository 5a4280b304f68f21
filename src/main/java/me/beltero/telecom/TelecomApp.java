/*
 * Holds the signed-in role in a process-wide static; any non-null role counts as logged in,
 * cleared by signOut.
 */
package me.beltero.telecom;

import android.app.Application;

public class TelecomApp extends Application {

    public static volatile String currentRole = null;

    public static boolean isLoggedIn() {
        return currentRole != null;
    }

    public static void signIn(String role) {
        currentRole = role;
    }

    public static void signOut() {
        currentRole = null;
    }
}
