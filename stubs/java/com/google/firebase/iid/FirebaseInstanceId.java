// Stand-in for Firebase Instance ID (not served by any registry here): a token made once per
// process and kept.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here, unlike Firebase, where getToken gives null until a token has been
     * generated.
     */
    public String getToken() {
        return mToken;
    }
}
