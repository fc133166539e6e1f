/*
 * Stand-in for Firebase Instance ID, which can't be had here: not Firebase's code. It makes this
 * installation's token once, at random, and keeps it in the app's own shared preferences.
 */
package com.google.firebase.iid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String STORE = "firebase-instance-id-stand-in";
    private static final String TOKEN = "token";

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public String getToken() {
        SharedPreferences store = application().getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String token = store.getString(TOKEN, null);
        if (token == null) {
            // Never null, unlike Firebase's, which gives null until a token arrives.
            token = UUID.randomUUID().toString();
            store.edit().putString(TOKEN, token).commit();
        }
        return token;
    }

    /**
     * The running app, as Firebase finds it without being handed a context.
     */
    @SuppressLint("PrivateApi")
    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no running app", e);
        }
    }
}
