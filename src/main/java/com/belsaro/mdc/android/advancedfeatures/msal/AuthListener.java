/*
 * Callback contract for an interactive sign-in: success with the token result and Graph user, an
 * error with its exception, or cancellation.
 */
package com.belsaro.mdc.android.advancedfeatures.msal;

import com.microsoft.graph.models.extensions.User;
import com.microsoft.identity.client.IAuthenticationResult;

public interface AuthListener {
    void onSuccess(final IAuthenticationResult authenticationResult, final User graphUser);
    void onError(final Exception exception);
    void onCancel();
}
