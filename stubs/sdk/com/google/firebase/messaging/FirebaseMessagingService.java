// Stand-in for Firebase messaging: the served SDK needs Google's servers and the maker's project
// settings to give a token, and neither can be had here. Written from the app's calls only.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Base of the app's push receiver; nothing delivers messages here, tests call onMessageReceived. */
public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
