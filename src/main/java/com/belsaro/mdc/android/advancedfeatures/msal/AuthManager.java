/*
 * Runs an interactive MSAL sign-in on a new worker thread and reports the outcome through an
 * AuthListener. The chain is: build a multiple-account public client app from the raw msal_config
 * resource, acquire a User.Read token on the given activity, store the account id and token
 * through Utility, then fetch the signed-in user from Microsoft Graph with that token. The
 * listener is not called directly from MSAL or Graph callbacks. Each outcome is posted through the
 * MHandler created before the thread starts. revokeToken works only on the stored preferences,
 * erasing what a sign-in saved.
 */
package com.belsaro.mdc.android.advancedfeatures.msal;

import android.app.Activity;
import android.content.Context;

import com.belsaro.mdc.android.gui.R;
import com.belsaro.mdc.android.log.Logger;
import com.belsaro.mdc.android.os.MHandler;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.extensions.User;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

public class AuthManager {

    private final static String TAG = "AUTH_MANAGER";

    @SuppressWarnings("ConstantConditions")
    public static void acquireTokenWithPrompt(final Context context, final Activity activity, final AuthListener listener) {
        // Built on the caller's thread before the worker starts, so every listener call below is
        // routed through it rather than run on a library callback thread.
        final MHandler listenerHandler = new MHandler();
        Thread thread = new Thread(){
            public void run() {
                try{
                    // User.Read is the delegated Graph permission needed by the me() request made
                    // after the token arrives.
                    final String[] scopes = new String[] {"User.Read"};
                    // App creation is asynchronous and reports through onCreated or onError below.
                    // Anything thrown synchronously while starting it lands in the outer catch
                    // instead.
                    PublicClientApplication.createMultipleAccountPublicClientApplication(context, R.raw.msal_config, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {

                        @Override
                        public void onCreated(IMultipleAccountPublicClientApplication application) {
                            Logger.d(TAG, "acquireTokenWithPrompt createMultipleAccountPublicClientApplication.onCreated");
                            // Shows the interactive account prompt on the given activity. Exactly
                            // one of onSuccess, onError or onCancel follows.
                            application.acquireToken(activity, scopes, new AuthenticationCallback() {
                                @Override
                                public void onSuccess(IAuthenticationResult authenticationResult) {
                                    String accessToken = authenticationResult.getAccessToken();
                                    String aadId = authenticationResult.getAccount().getId();
                                    Logger.d(TAG, "acquireTokenWithPrompt acquireToken.onSuccess");
                                    // The id and token are stored, and Graph is queried, only when
                                    // both values are present.
                                    if(aadId!=null && accessToken != null){
                                        // saveAadID commits synchronously while saveToken applies
                                        // asynchronously, so the id is on disk before the token
                                        // write is scheduled.
                                        Utility.saveAadID(context, aadId);
                                        Utility.saveToken(context, accessToken);
                                        // The authentication provider adds the captured access
                                        // token as a Bearer Authorization header to every request
                                        // this client sends.
                                        com.microsoft.graph.models.extensions.IGraphServiceClient graphClient = GraphServiceClient
                                                .builder()
                                                .authenticationProvider(request -> request.addHeader("Authorization", "Bearer " + accessToken)).buildClient();
                                        // Asynchronous GET of the signed-in user's profile. The
                                        // MSAL result is kept in scope so both can be passed to
                                        // onSuccess together.
                                        graphClient.me()
                                                .buildRequest()
                                                .get(new ICallback<User>() {
                                                    @Override
                                                    public void success(final User graphUser) {
                                                        Logger.d(TAG, "acquireTokenWithPrompt graphClient.onSuccess");
                                                        // Success
                                                        listenerHandler.post(() -> listener.onSuccess(authenticationResult, graphUser));
                                                    }

                                                    @Override
                                                    public void failure(final ClientException ex) {
                                                        Logger.e(TAG, "acquireTokenWithPrompt graphClient.onFailure", ex);
                                                        // Error
                                                        listenerHandler.post(() -> listener.onError(ex));
                                                    }
                                                });
                                    }
                                }
                                @Override
                                public void onError(MsalException ex) {
                                    Logger.e(TAG, "acquireTokenWithPrompt createMultipleAccountPublicClientApplication.onError", ex);
                                    listenerHandler.post(() -> listener.onError(ex));
                                }

                                @Override
                                public void onCancel() {
                                    Logger.d(TAG, "acquireTokenWithPrompt createMultipleAccountPublicClientApplication.onError");
                                    listenerHandler.post(() ->  listener.onCancel());
                                }
                            });
                        }

                        // Reached when the client application itself could not be created from the
                        // configuration, before any prompt was shown.
                        @Override
                        public void onError(MsalException ex) {
                            Logger.e(TAG, "acquireTokenWithPrompt createMultipleAccountPublicClientApplication.onError", ex);
                            listenerHandler.post(() -> listener.onError(ex));
                        }
                    });
                } catch (Exception ex) {
                    Logger.e(TAG, "acquireTokenWithPrompt", ex);
                    listenerHandler.post(() -> listener.onError(ex));
                }
            }
        };
        thread.start();
    }

    /**
     * Removes every key in the MSAL preferences file, both the token and the account id. It makes
     * no call to MSAL or Graph.
     */
    public static void revokeToken(final Context context){
        Utility.clearPrefs(context);
    }
}
