// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn (play-services-auth; sign-in
// services get a plain stand-in). GoogleSignInOptions and GoogleSignInAccount are the real classes
// from play-services-base. No one is ever signed in: the sign-in result is always a cancelled task.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // The intent is ignored: a caller's ApiException.getStatusCode() gives
        // CommonStatusCodes.CANCELED, whatever the intent holds.
        return Tasks.forException(new ApiException(
                new Status(CommonStatusCodes.CANCELED, "Google sign-in is not available in this build")));
    }
}
