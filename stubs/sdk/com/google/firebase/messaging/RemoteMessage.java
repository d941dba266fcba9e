// Stand-in for Firebase messaging: the served SDK needs Google's servers and the maker's project
// settings to give a token, and neither can be had here. Written from the app's calls only.
package com.google.firebase.messaging;

import java.util.Map;

/** A push message: the data map it is built with. */
public final class RemoteMessage {
    private final Map<String, String> data;

    /**
     * Built from a map here, while the SDK's constructor takes a Bundle.
     */
    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
