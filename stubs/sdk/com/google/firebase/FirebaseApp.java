// Stand-in for Firebase messaging: the served SDK needs Google's servers and the maker's project
// settings to give a token, and neither can be had here. Written from the app's calls only.
package com.google.firebase;

import android.content.Context;

/** The default app; it holds no settings. */
public final class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    /**
     * Always returns the app, while the SDK's returns null without project settings.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) instance = new FirebaseApp();
        return instance;
    }
}
