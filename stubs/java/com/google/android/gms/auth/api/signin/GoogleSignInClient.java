// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient (play-services-auth;
// sign-in services get a plain stand-in): its sign-in intent leads to no account picker, and
// signing out always succeeds because no one is signed in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    /**
     * Context and options are ignored here.
     */
    GoogleSignInClient(Context context, GoogleSignInOptions options) {
    }

    /** An intent no activity answers (the sign-in button is hidden in this build). */
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
