/*
 * Checks incoming UAF client requests before they are processed. isValidIntent gates the Android
 * intent by action, MIME type and a non-empty UAFIntentType extra, and the other methods check
 * parsed registration, authentication and deregistration requests, headers and UAF messages field
 * by field. Each check logs an error through DebugLog with TAG and returns false at the first
 * failing field, otherwise true. Nested structures are checked by delegation: request checks call
 * isValidPolicy, which calls isValidMatchCriteria for each criterion, which calls isValidExtension
 * for each extension; the header check also calls isValidExtension.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.client.util.Base64Codec;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.util.IntentLogger;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregisterAuthenticator;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Extension;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.MatchCriteria;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Transaction;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.util.List;

public class RequestValidator
{
    /**
     * Log tag derived from this class and shared by every error message here.
     */
    public static String TAG = IntentLogger.getTag(RequestValidator.class);

    /**
     * Action and type must both match exactly, using case-sensitive equals. Only then is the
     * UAFIntentType extra checked, so an intent with the right action and type still fails if that
     * extra is missing or empty. A mismatch in either logs both actual values. The extra's value
     * is not compared against known intent types here.
     */
    public static boolean isValidIntent(Intent intent){
        String action = intent.getAction();
        String type = intent.getType();
        String intentType = intent.getStringExtra("UAFIntentType");

        if(action != null && action.equals("org.fidoalliance.intent.FIDO_OPERATION") &&
                type != null && type.equals("application/fido.uaf_client+json")){
            if( intentType == null || intentType.isEmpty()){
                DebugLog.logPrefixedError(TAG,"The UAFIntentType value should not be null or empty!");
                return false;
            }
        }else{
            DebugLog.logPrefixedError(TAG,
                    "Either action or type value are not appropriate!");
            DebugLog.logPrefixedError(TAG, "action = " + intent.getAction() +", type " + intent.getType());
            return false;
        }
        return true;
    }

    /**
     * Checks the challenge, then each transaction, then the policy, stopping at the first failure.
     * The challenge must be 8 to 64 characters and pass the base64url check. For example, a
     * 7-character challenge fails the length test before the codec is called. A null or empty
     * transaction list is accepted.
     */
    public static boolean isValidAuthenticationRequest(AuthenticationRequest request) {
        if(request.getChallenge() == null || request.getChallenge().isEmpty() ||
                request.getChallenge().length() < 8 || request.getChallenge().length() > 64 || !Base64Codec.isValidBase64Url(request.getChallenge())){
            DebugLog.logPrefixedError(TAG, "challenge is not present or a field doesn't correspond to its type and value");
            return false;
        }
        if(request.getTransaction() != null && request.getTransaction().size() > 0){
            // Each transaction needs a content type of text/plain or image/png, compared ignoring
            // case. For image/png, tcDisplayPNGCharacteristics must also be non-null.
            for(Transaction transaction : request.getTransaction()){
                if(transaction.getContentType() == null || transaction.getContentType().isEmpty()){
                    DebugLog.logPrefixedError(TAG, "transaction is not present or a field doesn't correspond to its type and value");
                    return false;
                }else{
                    if(transaction.getContentType().equalsIgnoreCase("text/plain") || transaction.getContentType().equalsIgnoreCase("image/png")){
                        if(transaction.getContentType().equalsIgnoreCase("image/png") && transaction.getTcDisplayPNGCharacteristics() == null){
                            DebugLog.logPrefixedError(TAG, "tcDisplayPNGCharacteristics is not present or a field doesn't correspond to its type and value");
                            return false;
                        }
                    }else{
                        DebugLog.logPrefixedError(TAG, "transaction is not present or a field doesn't correspond to its type and value");
                        return false;
                    }
                }

                // Content must be non-empty for both types, but only text/plain is capped at 200
                // characters. A 201-character text fails, while PNG content has no length limit
                // here.
                if(transaction.getContent() == null || transaction.getContent().isEmpty()){
                    DebugLog.logPrefixedError(TAG, "content is not present or a field doesn't correspond to its type and value");
                    return false;
                }else{
                    if(transaction.getContentType().equalsIgnoreCase("text/plain")){
                        if(transaction.getContent().length() > 200){
                            DebugLog.logPrefixedError(TAG, "content is not present or a field doesn't correspond to its type and value");
                            return false;
                        }
                    }
                }

            }
        }
        // A missing policy fails outright. An invalid policy logs both isValidPolicy's own message
        // and this one.
        if(request.getPolicy() == null || !isValidPolicy(request.getPolicy())){
            DebugLog.logPrefixedError(TAG, "policy is not present or a field doesn't correspond to its type and value");
            return false;
        }
        return true;
    }

    /**
     * Requires at least one authenticator. For each one, the AAID must be exactly 9 characters,
     * and the keyID must be 32 to 2048 characters and base64url-valid. The first bad entry ends
     * the loop with false.
     */
    public static boolean isValidDeregistrationRequest(DeregistrationRequest request) {
        if(request.getAuthenticators() == null || request.getAuthenticators().size() == 0){
            DebugLog.logPrefixedError(TAG,"authenticators is not present or a field doesn't correspond to its type and value");
            return false;
        }
        for(DeregisterAuthenticator authenticator : request.getAuthenticators()){
            if(authenticator.getAaid() == null || authenticator.getAaid().isEmpty() || authenticator.getAaid().length() != 9){
                DebugLog.logPrefixedError(TAG,"aaid is not present or a field doesn't correspond to its type and value");
                return false;
            }
            if(authenticator.getKeyID() == null || authenticator.getKeyID().isEmpty() || authenticator.getKeyID().length() < 32 || authenticator.getKeyID().length() > 2048 ||
                    !Base64Codec.isValidBase64Url(authenticator.getKeyID())){
                DebugLog.logPrefixedError(TAG,"keyID is not present or a field doesn't correspond to its type and value");
                return false;
            }
        }
        return true;
    }

    /**
     * A null extension counts as valid, so null entries in an extension list do not fail the list.
     * A present extension needs non-null data and a non-null id of at most 32 characters. Empty
     * data or an empty id still pass.
     */
    public static boolean isValidExtension(Extension extension) {
        if(extension != null){
            if(extension.getData() == null){
                DebugLog.logPrefixedError(TAG,"data is not present or a field doesn't correspond to its type and value");
                return false;
            }
            if(extension.getId() == null || ( extension.getId() != null && extension.getId().length() > 32)){
                DebugLog.logPrefixedError(TAG,"id is not present or a field doesn't correspond to its type and value");
                return false;
            }
        }
        return true;
    }

    /**
     * match must be non-null, and its list entries must be non-null because length() is called on
     * each. Each list is optional; when present, every entry must meet its rule: AAIDs exactly 9
     * characters, vendor IDs exactly 4, key IDs 32 to 2048 characters and base64url-valid, and
     * extensions must pass isValidExtension.
     */
    public static boolean isValidMatchCriteria(MatchCriteria match) {
        if(match.getAaid() != null){
            for(String s : match.getAaid()){
                if(s.length() != 9){
                    DebugLog.logPrefixedError(TAG,"aaid is not present or a field doesn't correspond to its type and value");
                    return false;
                }
            }
        }
        if(match.getVendorID() != null){
            for(String s : match.getVendorID()){
                if(s.length() != 4){
                    DebugLog.logPrefixedError(TAG,"vendorID is not present or a field doesn't correspond to its type and value");
                    return false;
                }
            }
        }
        if(match.getKeyIDs() != null){
            for(String s : match.getKeyIDs()){
                // The length test runs before the codec, so a short key ID is rejected without the
                // base64url check.
                if(s.length() < 32 || s.length() > 2048){
                    DebugLog.logPrefixedError(TAG,"keyID is not present or a field doesn't correspond to its type and value");
                    return false;
                }
                if(!Base64Codec.isValidBase64Url(s)){
                    DebugLog.logPrefixedError(TAG,"keyID is not present or a field doesn't correspond to its type and value");
                    return false;
                }
            }
        }
        if(match.getExts() != null){
            for(Extension extension : match.getExts()){
                if(!isValidExtension(extension)){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A null header returns false here, unlike the other message checks, which dereference their
     * argument directly. upv needs both major and minor, and op must be present. appID (up to 512
     * characters) and serverData (up to 1536) are optional and only length-checked when present.
     */
    public static boolean isValidOperationHeader(OperationHeader header) {
        if(header == null){
            DebugLog.logPrefixedError(TAG,"header is not present or a field doesn't correspond to its type and value");
            return false;
        }
        if(header.getUpv()==null || (header.getUpv()!=null &&
                (header.getUpv().getMajor()==null || header.getUpv().getMinor()==null))){
            DebugLog.logPrefixedError(TAG,"upv is not present or a field doesn't correspond to its type and value");
            return false;
        }
        if(header.getOp() == null){
            DebugLog.logPrefixedError(TAG,"op is not present or a field doesn't correspond to its type and value");
            return false;
        }
        if(header.getAppID() != null && header.getAppID().length() > 512){
            DebugLog.logPrefixedError(TAG,"appID is not present or a field doesn't correspond to its type and value");
            return false;
        }
        if(header.getServerData() != null && header.getServerData().length() > 1536){
            DebugLog.logPrefixedError(TAG,"serverData is not present or a field doesn't correspond to its type and value");
            return false;
        }
        if(header.getExts() != null){
            for(Extension extension : header.getExts()){
                // An invalid extension logs both isValidExtension's message and this exts message.
                if(!isValidExtension(extension)){
                    DebugLog.logPrefixedError(TAG,"exts is not present or a field doesn't correspond to its type and value");
                    return false;
                }}
        }
        return true;
    }

    /**
     * policy must be non-null, which both request checks ensure before calling. accepted must be a
     * non-empty list of non-empty lists, and every criterion in every inner list must pass. For
     * example, [[a],[]] fails on the second list even if a is valid.
     */
    public static boolean isValidPolicy(Policy policy) {
        if(policy.getAccepted() == null || policy.getAccepted().size() == 0){
            DebugLog.logPrefixedError(TAG,"accepted is not present or a field doesn't correspond to its type and value");
            return false;
        }else{
            List<List<MatchCriteria>> accepted = policy.getAccepted();
            for(List<MatchCriteria> list : accepted){
                if(list == null || list.size() == 0){
                    DebugLog.logPrefixedError(TAG,"accepted is not present or a field doesn't correspond to its type and value");
                    return false;
                }
                for(MatchCriteria criteria : list){
                    if(!isValidMatchCriteria(criteria)){
                        return false;
                    }
                }
            }
        }
        // disallowed is optional; when present, each criterion gets the same checks as the
        // accepted ones.
        if(policy.getDisallowed() != null){
            for(MatchCriteria criteria : policy.getDisallowed()){
                if(!isValidMatchCriteria(criteria)){
                    DebugLog.logPrefixedError(TAG,"disallowed is not present or a field doesn't correspond to its type and value");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies the same challenge rule as authentication (8 to 64 characters, base64url), then
     * requires a username of 1 to 128 characters, then a valid policy.
     */
    public static boolean isValidRegistrationRequest(RegistrationRequest request) {
        if(request.getChallenge() == null || request.getChallenge().isEmpty() ||
                request.getChallenge().length() < 8 || request.getChallenge().length() > 64 || !Base64Codec.isValidBase64Url(request.getChallenge())){
            DebugLog.logPrefixedError(TAG,"challenge is not present or a field doesn't correspond to its type and value");
            return false;
        }
        if(request.getUsername() == null || request.getUsername().isEmpty() || request.getUsername().length() > 128){
            DebugLog.logPrefixedError(TAG,"username is not present or a field doesn't correspond to its type and value");
            return false;
        }
        if(request.getPolicy() == null || !isValidPolicy(request.getPolicy())){
            DebugLog.logPrefixedError(TAG,"policy is not present or a field doesn't correspond to its type and value");
            return false;
        }
        return true;
    }

    /**
     * Only checks that the wrapped protocol message string is non-empty; its JSON content is not
     * parsed here.
     */
    public static boolean isValidUafMessage(UAFMessage message) {
        if(message.getUafProtocolMessage() == null || message.getUafProtocolMessage().isEmpty()){
            DebugLog.logPrefixedError(TAG,"uafProtocolMessage is not present or a field doesn't correspond to its type and value");
            return false;
        }
        return true;
    }

    /**
     * Checks only that a "message" extra key exists; its value may still be null or empty.
     */
    public static boolean hasMessageExtra(Intent intent){
        if(!intent.hasExtra("message")){
            DebugLog.logPrefixedError(TAG, "Has not extra message");
            return false;
        }
        return true;
    }
}
