/*
 * Receives Firebase instance-ID token updates and sends each new token to the app server with
 * request 130, attached to the session id currently stored by TallySession. The request runs
 * directly inside onTokenRefresh, and its failures are only logged, except an invalid-session
 * reply, which clears the stored session.
 */
package com.mivalio.cordova.tss;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.mivalio.commonutils.TallyInvalidSessionException;
import com.mivalio.commonutils.TallyResponseException;
import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyWebRequest;

import java.io.IOException;
import java.util.HashMap;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    /**
     * Called when the InstanceID token is generated or updated.
     */
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Registers the token with the app server for the current session.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("SessionID", TallySession.getSessionId(getApplicationContext()));
        params.put("RequestID", "130");
        // Fixed app identifier sent with every token registration.
        params.put("AppInternalId", "3");
        params.put("ClientToken", token);

        try {
            // There is no retry here; if this request fails, the token is sent again only when a
            // later refresh calls this method.
            TallyWebRequest.sendDefaultRequest(getApplicationContext(), params);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (TallyResponseException e) {
            e.printStackTrace();
        } catch (TallyInvalidSessionException e) {
            // An invalid-session reply clears the local session, so the token stays unregistered
            // until a later refresh.
            AppUtils.clearSession(getApplicationContext());
        }
    }
}
