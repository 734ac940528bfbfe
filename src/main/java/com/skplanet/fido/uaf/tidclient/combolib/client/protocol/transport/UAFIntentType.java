package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

/**
 * Values of the UAFIntentType extra of org.fidoalliance.intent.FIDO_OPERATION.
 */
public enum UAFIntentType {
    DISCOVER,
    DISCOVER_RESULT,
    CHECK_POLICY,
    CHECK_POLICY_RESULT,
    UAF_OPERATION,
    UAF_OPERATION_RESULT,
    UAF_OPERATION_COMPLETION_STATUS
}
