package jp.co.dranetec.dranetec_android;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Receives Instance ID token refreshes and hands the new token to sendRegistrationToServer.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    
    private static final String TAG = "MyFirebaseIIDService";
    
    /**
     * Called when the InstanceID token is generated or refreshed.
     */
    @Override
    public void onTokenRefresh() {
        Log.d("custom/MyFirebaseIIS", "onTokenRefresh");

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token value itself is not logged, only that one arrived.
        Log.d(TAG, "Refreshed token received");

        // The token may be null if it is not yet available.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Only logs the call; the token is not sent anywhere.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        Log.d("custom/MyFirebaseIIS", "sendRegistrationToServer");
    }
    
}
