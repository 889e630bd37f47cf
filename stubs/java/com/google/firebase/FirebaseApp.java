// Stand-in for Firebase (not served by any registry here): only the members the app calls.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp sInstance;

    /**
     * The context is ignored and an app is always returned, unlike Firebase, which gives null when
     * its settings are missing from resources.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseApp();
        }
        return sInstance;
    }
}
