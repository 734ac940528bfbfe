/*
 * Dispatches the UAF client intents received by ClientActivity: discovery, check policy, UAF
 * operations and completion status. For an operation, the JSON message is parsed and split into at
 * most one request per operation type for protocol 1.0. Each request passes a trusted facets
 * check, which may be deferred to an asynchronous fetch that resumes through
 * TrustedFacetsCallback. It then reaches a per-operation handler that builds the final challenge,
 * matches the policy, and either sends one ASM request or opens AuthenticatorSelectorActivity.
 * Pending requesters, requester groups, matched authenticators and the pending count live in the
 * shared AsmInfoManager, where the activity's result handling can find them by request code.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMActivity;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AuthenticatorSelectorActivity;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.AuthenticateRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.DeregisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.GetInfoRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.RegisterRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.HeaderHolder;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.util.Base64Codec;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.util.IntentLogger;
import com.skplanet.fido.uaf.tidclient.combolib.common.exception.ProtocolException;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.AuthenticationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.ChannelBinding;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregisterAuthenticator;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.DeregistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.FinalChallengeParams;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Operation;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.OperationHeader;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.RegistrationRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.TrustedFacetsList;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Authenticator;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.DiscoveryData;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFIntentType;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport.UAFMessage;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.ErrorReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import tid.sktelecom.ssolib.R;

public class ClientRequestDispatcher {
    public static String TAG = IntentLogger.getTag(ClientRequestDispatcher.class);
    private ClientActivity mClientActivity;
    /**
     * HTML escaping is turned off, so characters such as <, >, & and = in app IDs, challenges or
     * facet IDs stay literal in the JSON that becomes the final challenge and the discovery data.
     */
    private Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Flattened name of this client activity's component, computed once in the constructor and
     * returned as "componentName" in the discovery result.
     */
    private String mComponentName;
    /**
     * Shared with the ASM request classes. This class stores every executed requester under its
     * request code, and stores the selector's groups here before the selector is started.
     */
    private AsmInfoManager asmInfoManager;
    /**
     * Set only when an operation's trusted facets list is fetched asynchronously. checkPolicy then
     * leaves finishing the activity to TrustedFacetsCallback.
     */
    private boolean mFacetCheckPending = false;

    public ClientRequestDispatcher(ClientActivity clientActivity, AsmInfoManager asmInfoManager) {
        this.mClientActivity = clientActivity;
        this.asmInfoManager = asmInfoManager;
        DebugLog.logChunked(TAG, "ClientRequestDispatcher Call Package : " + mClientActivity.getCallingPackage());
        ComponentName componentName = clientActivity.getComponentName();
        this.mComponentName = componentName.flattenToString();
    }

    /**
     * Used by the three extract methods to filter requests by their upv. For a 1.0 header it
     * returns true: major 1 differs from the client's minor 0, and minor 0 equals it.
     */
    private boolean checkMessageAsVersion(Version version) {
        Version clientVersion = new Version((short) 1, (short) 0);

        if (version.getMajor() == clientVersion.getMinor()) {
            return false;
        }

        if (version.getMinor() != clientVersion.getMinor()) {
            return false;
        }

        return true;
    }

    /**
     * Runs the full operation path in check mode, so message validation and policy matching throw
     * on failure but no ASM request is sent. It then finishes the activity with OK, unless the
     * trusted facets check was deferred, in which case TrustedFacetsCallback finishes it.
     */
    private void checkPolicy(ClientRequest clientRequest) {
        String message = clientRequest.getMessage();
        String channelBindings = clientRequest.getChannelBindings();
        String origin = clientRequest.getOrigin();
        UAFMessage uafMessage = mGson.fromJson(message, UAFMessage.class);
        ChannelBinding channelBinding = mGson.fromJson(channelBindings, ChannelBinding.class);
        DebugLog.logChunked(TAG, "uafMessage = " + mGson.toJson(uafMessage));

        processUAFOperation(clientRequest, true);

        if (!mFacetCheckPending) {
            mClientActivity.finishActivity(AuthenticatorStatus.OK.getCode());
        }
    }

    /**
     * The list is the whole protocol array parsed as authentication requests, so entries of other
     * operations are also run through the validator. Returns the first entry that is valid and
     * passes the version check, or null if there is none, and the caller turns null into
     * PROTOCOL_ERROR.
     */
    private AuthenticationRequest extractAuthenticationRequest(List<AuthenticationRequest> requests) {
        for (AuthenticationRequest request : requests) {
            if (RequestValidator.isValidAuthenticationRequest(request)) {
                OperationHeader header = request.getHeader();
                if (checkMessageAsVersion(header.getUpv())) {
                    return request;
                }
            }
        }

        return null;
    }

    /**
     * Same selection as for authentication: the first valid, version-accepted entry of the whole
     * array, or null.
     */
    private DeregistrationRequest extractDeregistrationRequest(List<DeregistrationRequest> requests) {
        for (DeregistrationRequest request : requests) {
            if (RequestValidator.isValidDeregistrationRequest(request)) {
                OperationHeader header = request.getHeader();
                if (checkMessageAsVersion(header.getUpv())) {
                    return request;
                }
            }
        }

        return null;
    }

    /**
     * Same selection as the other two extract methods, applied to the array parsed as registration
     * requests.
     */
    private RegistrationRequest extractRegistraionRequest(List<RegistrationRequest> requests) {
        for (RegistrationRequest request : requests) {
            if (RequestValidator.isValidRegistrationRequest(request)) {
                OperationHeader header = request.getHeader();
                if (checkMessageAsVersion(header.getUpv())) {
                    return request;
                }
            }
        }

        return null;
    }

    /**
     * Map keys are whole headers, so a repeated operation is found by scanning the keys' op values
     * instead of by key lookup.
     */
    private boolean containsOperation(Map<OperationHeader, Object> requestMap, Operation op) {
        for (OperationHeader key : requestMap.keySet()) {
            if (key.getOp() == op) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves an intent aimed at ASMActivity. discoverASM sends a GetInfo request to each
     * activity returned here that needs no permission.
     */
    private List<ResolveInfo> getASMResolveInfos(Context context) {
        Intent intent = new Intent(context, ASMActivity.class);
        PackageManager pm = context.getPackageManager();
        return pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Reads the version from a "major.minor" string resource, so "2.3" gives 2.3. If the resource
     * is missing, has no dot or is not numeric, the error is logged and the default 1.0 is
     * returned. If only the minor part fails, the parsed major is kept with minor 0.
     */
    private Version getClientVersion() {
        Version version = new Version((short) 1, (short) 0);

        try {
            String clientVersion =
                    mClientActivity.getString(R.string.fido_combo_client_version);
            version.setMajor(Short.parseShort(clientVersion.split("\\.")[0]));
            version.setMinor(Short.parseShort(clientVersion.split("\\.")[1]));
        } catch (Exception e) {
            DebugLog.logVerbose(TAG, e.getMessage());
        }

        return version;
    }

    /**
     * The supported UAF version list always holds exactly 1.0. The authenticator list is whatever
     * asmInfoManager holds at the time of the call.
     */
    private DiscoveryData getDiscoveryData() {
        List<Version> version = new ArrayList<Version>();
        version.add(new Version((short) 1, (short) 0));
        List<Authenticator> authenticators = asmInfoManager.getAuthenticators();
        Version clientVersion = getClientVersion();
        DiscoveryData discoveryData = new DiscoveryData();
        discoveryData.setSupportedUAFVersions(version);
        discoveryData.setClientVendor("ExampleVendor");
        discoveryData.setClientVersion(clientVersion);
        discoveryData.setAvailableAuthenticators(authenticators);

        return discoveryData;
    }

    /**
     * Serializes the params to JSON, then encodes the result as URL-safe Base64. Any failure is
     * reported to the caller as ERR_UNKNOWN, not as a protocol error.
     */
    private String getFinalChallenge(FinalChallengeParams makeFinalChallengeParams) {
        try {
            return Base64Codec.encodeUrlSafe(mGson.toJson(makeFinalChallengeParams));
        } catch (Exception e) {
            DebugLog.logPrefixedError(TAG, "get error while make finalChallenge" + e);
            throw new ProtocolException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
    }

    /**
     * Splits the uafProtocolMessage array into one request per operation. Example: [Reg 1.0, Auth
     * 1.0] gives a map of two entries. [Reg 1.1] is skipped entirely and leaves the map empty,
     * which throws PROTOCOL_ERROR. Two Reg entries at 1.0 throw on the second. Operations other
     * than Reg, Auth and Dereg are ignored.
     */
    private Map<OperationHeader, Object> getOperationRequest(String uafProtocol) {
        Object request = null;
        Map<OperationHeader, Object> requestMap = new HashMap<OperationHeader, Object>();

        // First pass reads only each element's header, so the operation type is known before the
        // array is parsed again as the matching request type.
        List<HeaderHolder> headers = mGson.fromJson(uafProtocol, new TypeToken<ArrayList<HeaderHolder>>() {
        }.getType());
        for (HeaderHolder holder : headers) {
            OperationHeader header = holder.getHeader();

            // One malformed header fails the whole message, even if other entries are usable.
            if (!RequestValidator.isValidOperationHeader(header)) {
                throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
            }

            // Entries with any other protocol version are skipped silently, not rejected.
            if (!(header.getUpv().getMajor() == 1
                    && header.getUpv().getMinor() == 0)) {
                continue;
            }

            if (header.getOp() == Operation.Reg) {
                // The entire array is reparsed as registration requests, and the extract method
                // picks the first acceptable one from it.
                List<RegistrationRequest> requests = mGson.fromJson(uafProtocol, new TypeToken<ArrayList<RegistrationRequest>>() {
                }.getType());
                request = extractRegistraionRequest(requests);
                if (request == null) {
                    throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                }

                // At most one request per operation type may appear in a message.
                if (containsOperation(requestMap, Operation.Reg)) {
                    throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                }
                requestMap.put(header, request);
            } else if (header.getOp() == Operation.Auth) {
                List<AuthenticationRequest> requests = mGson.fromJson(uafProtocol, new TypeToken<ArrayList<AuthenticationRequest>>() {
                }.getType());
                request = extractAuthenticationRequest(requests);
                if (request == null) {
                    throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                }
                if (containsOperation(requestMap, Operation.Auth)) {
                    throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                }
                requestMap.put(header, request);
            } else if (header.getOp() == Operation.Dereg) {
                List<DeregistrationRequest> requests = mGson.fromJson(uafProtocol, new TypeToken<ArrayList<DeregistrationRequest>>() {
                }.getType());
                request = extractDeregistrationRequest(requests);
                if (request == null) {
                    throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                }
                if (containsOperation(requestMap, Operation.Dereg)) {
                    throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
                }
                requestMap.put(header, request);
            }
        }

        // A message with no usable 1.0 entry of a known operation is a protocol error.
        if (requestMap.size() == 0) {
            throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
        }

        return requestMap;
    }

    /**
     * The app ID comes from the header, so callers replace an empty app ID before calling this, or
     * it would be left empty in the challenge.
     */
    private FinalChallengeParams makeFinalChallengeParams(ChannelBinding channelBinding, OperationHeader header, String challenge, String facetID) {
        FinalChallengeParams params = new FinalChallengeParams();
        params.setAppID(header.getAppID());
        params.setChallenge(challenge);
        params.setFacetID(facetID);
        params.setChannelBinding(channelBinding);

        return params;
    }

    /**
     * In check mode (isChecked) it runs only policy matching and returns before any requester is
     * created. Otherwise the request goes to the only matched authenticator, or the user picks a
     * group in the selector.
     */
    private void processAuthentication(ClientRequest clientRequest, AuthenticationRequest authenticationRequest, ChannelBinding channelBinding, boolean isChecked) {
        OperationHeader operationHeader = authenticationRequest.getHeader();
        Policy policy = authenticationRequest.getPolicy();
        String challenge = authenticationRequest.getChallenge();
        // Resolved from the header's app ID as received, before an empty one is replaced by the
        // caller hash below.
        String resolvedAppID = FacetValidator.resolveAppId(mClientActivity, operationHeader.getAppID());
        String facetID = FacetValidator.getCallerAppIdHash(mClientActivity);
        // An empty app ID is replaced by the caller's facet ID, so the final challenge and the ASM
        // request carry the caller's identity.
        if (operationHeader.getAppID() == null || operationHeader.getAppID().isEmpty()) {
            operationHeader.setAppID(facetID);
        }


        FinalChallengeParams params = makeFinalChallengeParams(channelBinding, operationHeader, challenge, facetID);

        String finalChallenge = getFinalChallenge(params);

        List<AuthenticatorInfo> authenticatorInfos = asmInfoManager.getAuthenticatorInfos(resolvedAppID);
        // Result is a list of groups, each a list of authenticators. An empty list means no
        // authenticator satisfies the policy.
        List<ArrayList<AuthenticatorInfo>> matchedAuthenticatorInfos = PolicyMatcher.match(policy, authenticatorInfos);

        int size = matchedAuthenticatorInfos.size();

        if (size < 1) {
            throw new ProtocolException(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
        }

        // Check mode stops here, after matching has succeeded and before any ASM request is sent.
        if (isChecked) {
            return;
        }

        // Exactly one group holding exactly one authenticator needs no user choice, so the request
        // is sent at once.
        if (matchedAuthenticatorInfos.size() == 1 && matchedAuthenticatorInfos.get(0).size() == 1) {
            AuthenticateRequest requester = new AuthenticateRequest(
                    clientRequest,
                    matchedAuthenticatorInfos.get(0).get(0),
                    authenticationRequest,
                    finalChallenge,
                    asmInfoManager);
            int requestCode = requester.execute();

            // Registered under its request code so the ASM's result can be matched back to this
            // requester.
            asmInfoManager.requesters.put(requestCode, requester);
        } else {
            // Groups and titles are stored for the selector. Title i and requester group i are
            // built from the same group in the same loop, so the chosen index can select the
            // requesters to run.
            asmInfoManager.matchedAuthenticators = matchedAuthenticatorInfos;
            ArrayList<String> authenticatorTitles = new ArrayList<String>();
            List<ArrayList<ASMRequester>> authenticatorGroups = new ArrayList<ArrayList<ASMRequester>>();

            // A title joins the titles of a group's authenticators with ", ". For example, a group
            // of authenticators titled A and B gives "A, B", and one AuthenticateRequest is made
            // for each of them.
            for (ArrayList<AuthenticatorInfo> group : matchedAuthenticatorInfos) {
                StringBuilder titleBuilder = new StringBuilder();
                ArrayList<ASMRequester> requesters = new ArrayList<ASMRequester>();
                int len = group.size();
                for (int i = 0; i < len; i++) {
                    titleBuilder.append(group.get(i).getTitle());
                    if (i < len - 1) {
                        titleBuilder.append(", ");
                    }
                    AuthenticateRequest requester = new AuthenticateRequest(
                            clientRequest,
                            group.get(i),
                            authenticationRequest,
                            finalChallenge,
                            asmInfoManager);
                    requesters.add(requester);
                }

                // An empty group adds no title and no requester group.
                if (titleBuilder.length() > 0) {
                    authenticatorTitles.add(titleBuilder.toString());
                }

                if (requesters.size() > 0) {
                    authenticatorGroups.add(requesters);
                }
            }

            // requesterGroups is replaced only when at least one group was built, so an earlier
            // value stays in place if every group was empty.
            if (authenticatorGroups.size() > 0) {
                asmInfoManager.requesterGroups = authenticatorGroups;
            }

            // Only the titles are passed to the selector. The selector's result comes back to
            // ClientActivity with request code 32768.
            Intent i = new Intent(mClientActivity.getApplicationContext(), AuthenticatorSelectorActivity.class);
            i.putStringArrayListExtra("authenticatorTitles", authenticatorTitles);
            mClientActivity.startActivityForResult(i, 32768);
        }
    }

    /**
     * No policy matching here: it needs at least one authenticator registered for the resolved app
     * ID, then sends one DeregisterRequest for each authenticator listed in the request.
     */
    private void processDeregistration(ClientRequest clientRequest, DeregistrationRequest deregistrationRequest) {
        OperationHeader operationHeader = deregistrationRequest.getHeader();
        String resolvedAppID = FacetValidator.resolveAppId(mClientActivity, operationHeader.getAppID());
        String facetID = FacetValidator.getCallerAppIdHash(mClientActivity);
        if (operationHeader.getAppID() == null || operationHeader.getAppID().isEmpty()) {
            operationHeader.setAppID(facetID);
        }

        List<AuthenticatorInfo> authenticatorInfos = asmInfoManager.getAuthenticatorInfos(resolvedAppID);

        // With no authenticator registered for this app ID there is nothing to deregister, so it
        // fails before any request is sent.
        if (authenticatorInfos.size() < 1) {
            throw new ProtocolException(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
        }

        List<DeregisterAuthenticator> deregAuth = deregistrationRequest.getAuthenticators();

        // Requests are executed one by one. If a later aaid is unknown, the exception is thrown
        // after earlier requests have already been executed and stored.
        for (DeregisterAuthenticator deregisterAuthenticator : deregAuth) {
            String aaid = deregisterAuthenticator.getAaid();
            String keyID = deregisterAuthenticator.getKeyID();
            AuthenticatorInfo info = asmInfoManager.findAuthenticatorInfo(resolvedAppID, aaid);
            // The aaid must belong to an authenticator known for the resolved app ID.
            if (info == null) {
                throw new ProtocolException(AuthenticatorStatus.ERR_UNKNOWN.getCode());
            }

            DeregisterRequest requester = new DeregisterRequest(
                    clientRequest,
                    info,
                    deregistrationRequest,
                    keyID,
                    asmInfoManager);
            int requestCode = requester.execute();
            asmInfoManager.requesters.put(requestCode, requester);
        }
    }

    /**
     * Answers at once from the data already held in asmInfoManager. The result intent carries the
     * DISCOVER_RESULT type, this component's name, the discovery data as JSON and the OK code, and
     * the activity finishes.
     */
    private void processDiscovery() {
        DiscoveryData discoveryData = getDiscoveryData();

        Intent intent = new Intent();
        intent.putExtra("UAFIntentType", UAFIntentType.DISCOVER_RESULT.name());
        intent.putExtra("componentName", mComponentName);
        intent.putExtra("discoveryData", mGson.toJson(discoveryData));
        intent.putExtra("errorCode", AuthenticatorStatus.OK.getCode());

        mClientActivity.setResult(Activity.RESULT_OK, intent);
        mClientActivity.finish();
    }

    /**
     * Same flow as processAuthentication, using RegisterRequest. When the selector is needed, it
     * also passes the operation name and the matched authenticators as JSON.
     */
    private void processRegistration(ClientRequest clientRequest, RegistrationRequest registrationRequest, ChannelBinding channelBinding, boolean isChecked) {
        DebugLog.logChunked(TAG, "processRegistration : " + clientRequest.toString());
        OperationHeader operationHeader = registrationRequest.getHeader();
        Policy policy = registrationRequest.getPolicy();
        String challenge = registrationRequest.getChallenge();
        String resolvedAppID = FacetValidator.resolveAppId(mClientActivity, operationHeader.getAppID());
        String callerHash = FacetValidator.getCallerAppIdHash(mClientActivity);
        if (operationHeader.getAppID() == null || operationHeader.getAppID().isEmpty()) {
            operationHeader.setAppID(callerHash);
        }

        FinalChallengeParams params = makeFinalChallengeParams(channelBinding, operationHeader, challenge, callerHash);

        String finalChallenge = getFinalChallenge(params);
        List<AuthenticatorInfo> authenticatorInfos = asmInfoManager.getAuthenticatorInfos(resolvedAppID);
        List<ArrayList<AuthenticatorInfo>> matchedAuthenticatorInfos = PolicyMatcher.match(policy, authenticatorInfos);

        // No authenticator satisfies the registration policy, so the operation fails with
        // NO_SUITABLE_AUTHENTICATOR after logging the policy.
        if (matchedAuthenticatorInfos.size() < 1) {
            DebugLog.logPrefixedError(TAG,
                    "matchedAuthenticatorInfos Empty : " + authenticatorInfos.toArray().toString() + " \n" +
                            " policy : " + policy.toString());
            throw new ProtocolException(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
        }

        // Check mode stops after a successful match, before any RegisterRequest is created.
        if (isChecked) {
            return;
        }

        // A single group of one authenticator is registered directly, with no user choice.
        if (matchedAuthenticatorInfos.size() == 1 &&
                matchedAuthenticatorInfos.get(0).size() == 1) {
            RegisterRequest requester = new RegisterRequest(
                    clientRequest,
                    matchedAuthenticatorInfos.get(0).get(0),
                    registrationRequest,
                    finalChallenge,
                    asmInfoManager);
            int requestCode = requester.execute();

            asmInfoManager.requesters.put(requestCode, requester);
        } else {
            // Titles and requester groups are built from the same groups in the same order, so the
            // selector's chosen index picks the matching requesters.
            asmInfoManager.matchedAuthenticators = matchedAuthenticatorInfos;
            ArrayList<String> authenticatorTitles = new ArrayList<String>();
            List<ArrayList<ASMRequester>> authenticatorGroups = new ArrayList<ArrayList<ASMRequester>>();

            for (ArrayList<AuthenticatorInfo> group : matchedAuthenticatorInfos) {
                StringBuilder titleBuilder = new StringBuilder();
                ArrayList<ASMRequester> requesters = new ArrayList<ASMRequester>();
                int len = group.size();
                for (int i = 0; i < len; i++) {
                    titleBuilder.append(group.get(i).getTitle());
                    if (i < len - 1) {
                        titleBuilder.append(", ");
                    }
                    requesters.add(new RegisterRequest(
                            clientRequest,
                            group.get(i),
                            registrationRequest,
                            finalChallenge,
                            asmInfoManager));
                }

                if (titleBuilder.length() > 0) {
                    authenticatorTitles.add(titleBuilder.toString());
                }

                if (requesters.size() > 0) {
                    authenticatorGroups.add(requesters);
                }
            }

            if (authenticatorGroups.size() > 0) {
                asmInfoManager.requesterGroups = authenticatorGroups;
            }

            Intent i = new Intent(mClientActivity.getApplicationContext(), AuthenticatorSelectorActivity.class);
            i.putExtra("UAFIntentType", operationHeader.getOp().name());
            i.putStringArrayListExtra("authenticatorTitles", authenticatorTitles);
            // Uses a new default Gson, so unlike mGson this JSON is HTML-escaped.
            i.putExtra("matchedAuthenticatorInfos", new Gson().toJson(asmInfoManager.matchedAuthenticators));
            mClientActivity.startActivityForResult(i, 32768);
        }
    }

    /**
     * Entry used by processRequest for a real operation, with check mode off.
     */
    private void processUAFOperation(ClientRequest clientRequest) {
        processUAFOperation(clientRequest, false);
    }

    /**
     * Every failure is thrown as ProtocolException to the caller. Processing continues only for
     * entries whose app ID needs no remote facet check.
     */
    private void processUAFOperation(ClientRequest clientRequest, boolean isChecked) {
        String message = clientRequest.getMessage();
        String channelBindings = clientRequest.getChannelBindings();
        String origin = clientRequest.getOrigin();
        UAFMessage uafMessage = mGson.fromJson(message, UAFMessage.class);
        ChannelBinding channelBinding = mGson.fromJson(channelBindings, ChannelBinding.class);
        // Checks the outer UAF message before its protocol array is parsed.
        if (!RequestValidator.isValidUafMessage(uafMessage)) {
            throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
        }

        Map<OperationHeader, Object> requestMap = null;

        requestMap = getOperationRequest(uafMessage.getUafProtocolMessage());

        // The map is a HashMap, so when a message holds several operations their processing order
        // is not defined.
        Set<Entry<OperationHeader, Object>> entrys = requestMap.entrySet();
        Iterator<Entry<OperationHeader, Object>> iter = entrys.iterator();
        while (iter.hasNext()) {
            Entry<OperationHeader, Object> entry = iter.next();
            OperationHeader header = entry.getKey();
            Operation operation = header.getOp();
            // Both values are computed for each entry, because each entry's header may carry a
            // different app ID.
            String resolvedAppID = FacetValidator.resolveAppId(mClientActivity, header.getAppID());
            String callerHash = FacetValidator.getCallerAppIdHash(mClientActivity);
            if (header.getAppID() != null && !header.getAppID().isEmpty()) {
                // A foreign app ID is checked against its trusted facets list before going on.
                if (FacetValidator.isHttpsAppId(resolvedAppID)) {
                    // An HTTPS app ID with the same origin as the caller is accepted without
                    // fetching its facets list.
                    if (!FacetValidator.isSameOrigin(resolvedAppID, callerHash)) {
                        FacetValidator.fetchTrustedFacets(resolvedAppID, new TrustedFacetsCallback(
                                resolvedAppID,
                                callerHash,
                                clientRequest,
                                entry.getValue(),
                                channelBinding,
                                isChecked));
                        // Processing stops at this entry. The callback later runs the handler for
                        // this one request only, and entries not yet reached in the map are left
                        // unprocessed.
                        mFacetCheckPending = true;
                        return;
                    }
                }
            } else {
                // With no app ID, the caller's own facet ID is used, and no facet check is needed.
                header.setAppID(callerHash);
            }

            // The cast matches the entry's value because getOperationRequest stored each request
            // under a header of its own operation.
            if (operation == Operation.Reg) {
                processRegistration(clientRequest, (RegistrationRequest) entry.getValue(), channelBinding, isChecked);
            } else if (operation == Operation.Auth) {
                processAuthentication(clientRequest, (AuthenticationRequest) entry.getValue(), channelBinding, isChecked);
            } else if (operation == Operation.Dereg) {
                processDeregistration(clientRequest, (DeregistrationRequest) entry.getValue());
            }
        }
    }

    /**
     * Queries each ASM for its authenticator info ahead of an operation. Each GetInfoRequest is
     * stored in asmInfoManager, and pendingCount lets the response handling count down the
     * answers.
     */
    public void discoverASM(UAFIntentType intentType, String commonFidoType, String userFidoType, String userName) {
        // A completion status needs no authenticators, so the activity is only marked ready.
        if (intentType == UAFIntentType.UAF_OPERATION_COMPLETION_STATUS) {
            mClientActivity.setReady(true);
            return;
        }

        DebugLog.logInfo(TAG, "Discovering available authenticators...");
        // The DISCOVER request is built without an intent, since it comes from this client itself
        // rather than from a caller.
        ClientRequest.ClientRequestBuilder builder = new ClientRequest.ClientRequestBuilder(mClientActivity, null);
        builder.setIntentType(UAFIntentType.DISCOVER);
        ClientRequest clientRequest = builder.build();
        int requesterCode = 0;

        List<ResolveInfo> resolveInfos = getASMResolveInfos(mClientActivity);
        // Each ASM activity gets a sequential requester code, starting at 0 for the first one.
        for (ResolveInfo resolveInfo : resolveInfos) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // Only ASM activities without a required permission are queried.
            if (activityInfo.permission == null || activityInfo.permission.isEmpty()) {
                try {
                    String applicationName = mClientActivity.getPackageManager().getApplicationLabel(activityInfo.applicationInfo).toString();
                    DebugLog.logInfo(TAG, applicationName.toString() + "(" + activityInfo.name + ") authenticator was discovered.");
                    ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
                    GetInfoRequest requester = new GetInfoRequest(clientRequest, componentName, requesterCode++, asmInfoManager);
                    requester.setUserName(userName);
                    requester.setUserFidoType(commonFidoType, userFidoType);
                    int requestCode = requester.execute();
                    asmInfoManager.requesters.put(requestCode, requester);
                } catch (Exception e) {
                    DebugLog.logPrefixedError(TAG, "Can't access to " + activityInfo.packageName + " because of permission error of " + activityInfo.permission + e);

                    continue;
                }
            }
        }

        // No requester in the map means no ASM could be queried, so the activity finishes with
        // NO_SUITABLE_AUTHENTICATOR.
        if (asmInfoManager.requesters.size() == 0) {
            DebugLog.logInfo(TAG, "It was not able to discover for available authenticators.");
            mClientActivity.finishActivity(AuthenticatorStatus.NO_SUITABLE_AUTHENTICATOR.getCode());
        } else {
            // Counts every entry in the requesters map, so it equals the number sent here only if
            // the map was empty on entry.
            asmInfoManager.pendingCount = asmInfoManager.requesters.size();
        }
    }

    /**
     * Entry point for the intent ClientActivity received. Validation errors are thrown as
     * ProtocolException for the caller to turn into a result. An intent type with no branch here
     * does nothing.
     */
    public void processRequest(Intent intent, UAFIntentType intentType) {
        DebugLog.logChunked(TAG, "Start " + intentType.name() + " request processing.");

        if (intentType == UAFIntentType.DISCOVER) {
            processDiscovery();
        } else if (intentType == UAFIntentType.CHECK_POLICY) {
            String message = intent.getStringExtra("message");
            String origin = intent.getStringExtra("origin");
            // Check policy needs only the message. Channel bindings may be absent; channelBinding
            // is then parsed from null.
            if (message == null || message.isEmpty()) {
                throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
            }
            ClientRequest.ClientRequestBuilder builder = new ClientRequest.ClientRequestBuilder(mClientActivity, intent);
            ClientRequest clientRequest = builder.build();
            checkPolicy(clientRequest);
        } else if (intentType == UAFIntentType.UAF_OPERATION) {
            ClientRequest.ClientRequestBuilder builder = new ClientRequest.ClientRequestBuilder(mClientActivity, intent);
            ClientRequest clientRequest = builder.build();
            String message = intent.getStringExtra("message");
            String origin = intent.getStringExtra("origin");
            String channelBindings = intent.getStringExtra("channelBindings");
            // A real operation needs both the message and channel bindings, because the bindings
            // go into the final challenge.
            if (message == null || message.isEmpty() ||
                    channelBindings == null || channelBindings.isEmpty()) {
                throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
            }

            processUAFOperation(clientRequest);
        } else if (intentType == UAFIntentType.UAF_OPERATION_COMPLETION_STATUS) {
            processUAFOperationCompletion(intent);
        }
    }

    /**
     * Requires a non-empty message, then finishes with RESULT_OK and no result data.
     */
    public void processUAFOperationCompletion(Intent intent) {
        String message = intent.getStringExtra("message");
        short errorCode = intent.getShortExtra("responseCode", Short.MAX_VALUE);
        if (message == null || message.isEmpty() || errorCode == Short.MIN_VALUE) {
            throw new ProtocolException(AuthenticatorStatus.PROTOCOL_ERROR.getCode());
        }

        mClientActivity.setResult(Activity.RESULT_OK, null);
        mClientActivity.finish();
    }

    /**
     * Holds everything needed to resume one operation after the trusted facets list for its app ID
     * is fetched. Every outcome ends the activity, except a successful non-check operation, which
     * continues with the ASM request it started.
     */
    class TrustedFacetsCallback extends ResponseCallback {
        public TrustedFacetsCallback(
                String appID, String facetID, ClientRequest uafProtocol, Object request,
                ChannelBinding channelBinding, boolean isCheckPolicy) {
            this.facetID = facetID;
            this.appID = appID;
            this.uafProtocol = uafProtocol;
            this.request = request;
            this.channelBinding = channelBinding;
            this.isCheckPolicy = isCheckPolicy;
        }

        private String appID;
        private String facetID;
        private ClientRequest uafProtocol;
        private Object request;
        private ChannelBinding channelBinding;
        private boolean isCheckPolicy;

        @Override
        public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] content) {
            int errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();

            UAFIntentType intentType = uafProtocol.getIntentType();
            String resultTypeName = mClientActivity.getResultTypeName(intentType);

            mClientActivity.finishWithResult(resultTypeName, errorCode);
            return;
        }

        @Override
        public void onError(Throwable error) {
            int errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
            if (error instanceof ProtocolException) {
                errorCode = ((ProtocolException) error).getErrorCode();
            }

            UAFIntentType intentType = uafProtocol.getIntentType();
            String resultTypeName = mClientActivity.getResultTypeName(intentType);

            mClientActivity.finishWithResult(resultTypeName, errorCode);
            return;
        }

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] response) {
            int errorCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
            try {
                // The response body is decoded as UTF-8 JSON into a TrustedFacetsList.
                String trustedFacets = new String(response, "UTF-8");
                DebugLog.logChunked(ResponseCallback.TAG, "trustedFacets = " + trustedFacets);

                TrustedFacetsList facetsList = mGson.fromJson(trustedFacets, TrustedFacetsList.class);
                // An untrusted facet is reported through ErrorReporter with the facet ID, then
                // fails with UNTRUSTED_FACET_ID via the catch below.
                if (!FacetValidator.isValidatedFacetId(appID, facetID, facetsList)) {
                    ErrorReporter reporter = ErrorReporter.getInstance();
                    reporter.setCode(AuthenticatorStatus.UNTRUSTED_FACET_ID.name());
                    reporter.setMessage("" + facetID);
                    reporter.setSegment("facetID is untrusted");
                    reporter.sendReport(true);

                    errorCode = AuthenticatorStatus.UNTRUSTED_FACET_ID.getCode();
                    throw new ProtocolException(errorCode);
                }
                // The request's type decides the handler, as the operation type does in
                // processUAFOperation. Deregistration has no check mode parameter.
                if (request instanceof RegistrationRequest) {
                    processRegistration(uafProtocol, (RegistrationRequest) request, channelBinding, isCheckPolicy);
                } else if (request instanceof AuthenticationRequest) {
                    processAuthentication(uafProtocol, (AuthenticationRequest) request, channelBinding, isCheckPolicy);
                } else if (request instanceof DeregistrationRequest) {
                    processDeregistration(uafProtocol, (DeregistrationRequest) request);
                }
                // In check mode checkPolicy skipped finishing because mFacetCheckPending was set,
                // so success is reported here.
                if (isCheckPolicy) {
                    mClientActivity.finishActivity(AuthenticatorStatus.OK.getCode());
                }
            } catch (Exception error) {
                if (error instanceof ProtocolException) {
                    errorCode = ((ProtocolException) error).getErrorCode();
                }

                UAFIntentType intentType = uafProtocol.getIntentType();
                String resultTypeName = mClientActivity.getResultTypeName(intentType);

                mClientActivity.finishWithResult(resultTypeName, errorCode);
                return;
            }
        }
    }

}
