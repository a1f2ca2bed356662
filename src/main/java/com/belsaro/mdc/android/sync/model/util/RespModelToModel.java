package com.belsaro.mdc.android.sync.model.util;

import com.belsaro.mdc.android.sync.model.Login;
import com.belsaro.mdc.android.sync.model.LoginExtraData;
import com.belsaro.mdc.android.sync.model.RedirectActivation;
import com.belsaro.mdc.android.sync.model.RedirectLogin;
import com.belsaro.mdc.android.sync.model.RedirectSignup;
import com.belsaro.mdc.android.sync.model.Signup;
import com.belsaro.mdc.android.sync.model.UserProfile;
import com.belsaro.mdc.android.sync.model.UserStatus;
import com.belsaro.mdc.android.sync.model.response.RespLogin;
import com.belsaro.mdc.android.sync.model.response.RespLoginExtraData;
import com.belsaro.mdc.android.sync.model.response.RespRedirectActivation;
import com.belsaro.mdc.android.sync.model.response.RespRedirectLogin;
import com.belsaro.mdc.android.sync.model.response.RespRedirectSignup;
import com.belsaro.mdc.android.sync.model.response.RespSignup;
import com.belsaro.mdc.android.sync.model.response.RespUserProfile;
import com.belsaro.mdc.android.sync.model.response.RespUserStatus;

/**
 * Converter da oggetto response agli oggetti model
 */
public class RespModelToModel {

    // Private constructor
    private RespModelToModel() {
    }

    // ***********
    // * CONVERTER
    // ***********

    /**
     * Converte un oggetto RespRedirectActivation in RedirectActivation
     * @param respActivationToken oggetto RespRedirectActivation
     * @return RedirectActivation
     */
    public static RedirectActivation getRedirectActivationToken(final RespRedirectActivation respActivationToken) {
        // Each field is copied one to one; a null respActivationToken throws NullPointerException.
        return new RedirectActivation(respActivationToken.getSyncUrl(), respActivationToken.getSyncArea(), respActivationToken.getAuthProvider(), respActivationToken.getAuthIdToken(), respActivationToken.getAppToken());
    }

    /**
     * Converte un oggetto RespRedirectLogin in RedirectLogin
     * @param respRedirect oggetto RespRedirectLogin
     * @return RedirectLogin
     */
    public static RedirectLogin getRedirectLogin(final RespRedirectLogin respRedirect) {
        // The argument must not be null; no check is made here.
        return  new RedirectLogin(respRedirect.getSyncUrl(), respRedirect.getSyncArea(), respRedirect.getAppToken());
    }

    /**
     * Converte un oggetto RespRedirectSignup in RedirectSignup
     * @param respRedirect oggetto RespRedirectSignup
     * @return RedirectSignup
     */
    public static RedirectSignup getRedirectSignup(final RespRedirectSignup respRedirect) {
        return  new RedirectSignup(respRedirect.getSyncUrl(), respRedirect.getSyncArea());
    }


    /**
     * Converte un oggetto RespUserProfile in UserProfile
     * @param profile oggetto RespUserProfile
     * @return UserProfile
     */
    public static UserProfile getUserProfile(final RespUserProfile profile) {
        // Argument order must match the UserProfile constructor exactly: three timestamps, then
        // sendAllDataNext, sendAllDataExecuted, dataAvailable, then the client version and
        // download URL. Swapping two longs or two booleans would compile and silently mix values.
        return new UserProfile(profile.getUserName(),
                profile.getDescrizione(),
                profile.getB64profilePhoto(),
                profile.getDisplayUsername(),
                profile.getVerifiedEmail(),
                profile.getPwd(),
                profile.getCodagente(),
                profile.getCodgruppo(),
                profile.getCodgruppo1(),
                profile.getCodgruppo2(),
                profile.isSuperuser(),
                profile.getLastSendTs(),
                profile.getLastUpdatedTs(),
                profile.getLastSyncDataConnectionTs(),
                profile.isSendAllDatanNext(),
                profile.isSendAllDataExecuted(),
                profile.isDataAvailable(),
                profile.getClientAppVersion(),
                profile.getAppDownloadUrl());
    }

    /**
     * Converte un oggetto RespLoginExtraData in LoginExtraData
     * @param model oggetto RespLoginExtraData
     * @return LoginExtraData
     */
    public static LoginExtraData getLoginExtraData(final RespLoginExtraData model) {
        // sessionExpiration stays null when the response has none, so LoginExtraData must accept a
        // null expiration.
        LoginExtraData.SessionExpiration sessionExpiration = null;
        final RespLoginExtraData.SessionExpiration sourceSessionExp = model.getSessionExpiration();
        if (sourceSessionExp!=null) {
            sessionExpiration = new LoginExtraData.SessionExpiration(sourceSessionExp.getCommand(), sourceSessionExp.getDate(), sourceSessionExp.getIntervalSec());
        }
        return new LoginExtraData(model.getInfoMessage(), model.getExtraButtonUrlTitle(), model.getExtraButtonUrl(), model.getAutoOpenUrl(), model.getAutoOpenUrlTitle(), sessionExpiration);
    }

    /**
     * Converte un oggetto RespLogin in Login
     * @param respLogin oggetto RespLogin
     * @return Login
     */
    public static Login getLogin(final RespLogin respLogin) {
        // Both parts start null and each is converted only when present, so a Login may hold a
        // null profile, null extra data, or both.
        UserProfile userProfile = null;
        LoginExtraData loginExtraData = null;
        // Any exception during conversion is swallowed; the Login then holds whatever was
        // converted before the failure, for example a profile with null extra data.
        try {
            if (respLogin.getUserProfile()!=null)
                userProfile = getUserProfile(respLogin.getUserProfile());
            if (respLogin.getLoginExtraData()!=null)
                loginExtraData = getLoginExtraData(respLogin.getLoginExtraData());
        } catch (Exception e) {
            // NB: catch intenzionalmente vuoto
        }

        return new Login(userProfile, loginExtraData);
    }

    /**
     * Converte un oggetto RespSignup in Signup
     * @param respSignup oggetto RespSignup
     * @return Signup
     */
    public static Signup getSignup(final RespSignup respSignup) {
        // A null respSignup throws NullPointerException; there is no guard.
        return new Signup(respSignup.getSignupExtraData(), respSignup.isVerificationCodeSent());
    }


    /**
     * Converte un oggetto RespUserStatus in UserStatus
     * @param respUserStatus oggetto RespUserStatus
     * @return UserStatus
     */
    public static UserStatus getUserStatus(final RespUserStatus respUserStatus) {
        // The profile stays null when the response has none; the password expiration fields are
        // copied regardless.
        UserProfile userProfile = null;
        if (respUserStatus.getUserProfile()!=null)
            userProfile = getUserProfile(respUserStatus.getUserProfile());
        return new UserStatus(userProfile, respUserStatus.getPasswordExpirationUtc(), respUserStatus.getPasswordExpired());
    }
}
