/*
 * Groups the callback interfaces that RP client requests report through. Most of them pair a
 * success method with an onFailure that takes an OIDCError.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeResult;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;

import java.util.List;

/**
 * Callbacks of the RP client's requests.
 */
public class RpInterface {

    public interface RpPrepareResultCallback {
        void onResponse(AuthenticatorResult authenticatorResult);

        void onFailure(OIDCError error);
    }

    /**
     * BaseAppToAppProcessActivity calls onResponse for FIDO result codes 0 and 2 and calls
     * onFailure for every other code.
     */
    public interface RpFidoResultCallback {
        void onResponse(FidoResult result);

        void onFailure(OIDCError error);
    }

    /**
     * A consent can succeed three ways: a code, a scheme URI, or an access token with its client
     * ID. In BaseAppToAppProcessActivity, a result without a code or token ends in onFailure with
     * USER_CANCELLED.
     */
    public interface RpClientAccessToeknCallback {
        void onResponseCode(String callbackCode);

        void onResponseScheme(String schemeUri);

        void onResponseToken(String callbackAccessToken, String accessTokenClientId);

        void onFailure(OIDCError error);
    }

    /**
     * Failure-only callback; the failure carries an AuthorizeResult rather than an OIDCError.
     */
    public interface RpClientAuthCallback {
        void onFailure(AuthorizeResult result);
    }

    /**
     * Adds no methods and only gives the same callback a distinct type.
     */
    public interface RpClientLoginCallbackByProvider extends RpClientAuthCallback {
    }

    public interface RpLoginAuthenticatorCallback {
        void onResponse(AuthenticatorResult.AuthenticatorInfo authenticatorInfo);

        void onFailure(OIDCError error);
    }

    public interface RpLoginAuthenticatorListCallback {
        void onResponse(List<AuthenticatorResult.AuthenticatorInfo> authenticatorInfos);

        void onFailure(OIDCError error);
    }
}
