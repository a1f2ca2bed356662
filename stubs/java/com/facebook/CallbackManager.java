// Stand-in for the Facebook SDK's com.facebook.CallbackManager (sign-in services get a plain stand-in): hands activity
// results to the login callback; no Facebook login activity ever answers, so it has nothing to handle.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    final class Factory {

        private Factory() {
        }

        public static CallbackManager create() {
            // Always answers false, so no result counts as handled; the SDK's manager returns true
            // when a callback registered for the request code takes it.
            return (requestCode, resultCode, data) -> false;
        }
    }
}
