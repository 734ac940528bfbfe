/*
 * Selects the authenticators that satisfy a UAF policy. match first removes every authenticator
 * that any disallowed criterion matches. It then walks each accepted combination, filling one
 * criterion at a time with the first remaining authenticator that matches it and is not already in
 * that combination's group. A combination with a criterion no authenticator can fill yields no
 * group. matches tests a single criterion against one authenticator, checking each field the
 * criterion sets by list membership or bit overlap.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.MatchCriteria;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.Policy;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * UAF policy matching: authenticators hit by a disallowed criterion are dropped; each accepted
 * combination whose every criterion is met by some remaining authenticator yields one group.
 */
public class PolicyMatcher {
    /**
     * This bit turns the userVerification test from any shared bit into exact equality.
     */
    private static final long USER_VERIFY_ALL = 0x400;

    public static List<ArrayList<AuthenticatorInfo>> match(Policy policy, List<AuthenticatorInfo> authenticatorInfos) {
        List<AuthenticatorInfo> allowed = new ArrayList<AuthenticatorInfo>();
        for (AuthenticatorInfo info : authenticatorInfos) {
            boolean disallowed = false;
            // A null disallowed list excludes nothing.
            if (policy.getDisallowed() != null) {
                for (MatchCriteria criteria : policy.getDisallowed()) {
                    if (matches(criteria, info)) {
                        disallowed = true;
                        break;
                    }
                }
            }
            if (!disallowed) {
                allowed.add(info);
            }
        }

        List<ArrayList<AuthenticatorInfo>> groups = new ArrayList<ArrayList<AuthenticatorInfo>>();
        for (List<MatchCriteria> combination : policy.getAccepted()) {
            ArrayList<AuthenticatorInfo> group = new ArrayList<AuthenticatorInfo>();
            for (MatchCriteria criteria : combination) {
                AuthenticatorInfo found = null;
                for (AuthenticatorInfo info : allowed) {
                    // Each pick takes the first unused match, and earlier picks are not revisited.
                    // For example, with allowed [A, B], where both match c1 and only B matches c2,
                    // the combination [c1, c2] yields the group [A, B].
                    if (!group.contains(info) && matches(criteria, info)) {
                        found = info;
                        break;
                    }
                }
                if (found == null) {
                    group = null;
                    break;
                }
                group.add(found);
            }
            // An empty combination produces an empty group, which is left out of the result.
            if (group != null && group.size() > 0) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Every field the criteria sets must be met; unset fields match anything.
     */
    public static boolean matches(MatchCriteria c, AuthenticatorInfo info) {
        if (c.getAaid() != null && !c.getAaid().contains(info.getAaid())) {
            return false;
        }
        if (c.getVendorID() != null) {
            String aaid = info.getAaid();
            // The vendor is the AAID part before '#', so "ABCD#0001" gives "ABCD". An AAID without
            // '#' is compared whole.
            String vendor = aaid != null && aaid.contains("#") ? aaid.substring(0, aaid.indexOf('#')) : aaid;
            if (!c.getVendorID().contains(vendor)) {
                return false;
            }
        }
        if (c.getKeyIDs() != null) {
            boolean any = false;
            if (info.getKeyIDs() != null) {
                for (String keyID : c.getKeyIDs()) {
                    // One requested key ID found among the authenticator's is enough. A null key
                    // list on the authenticator fails the criterion.
                    any |= info.getKeyIDs().contains(keyID);
                }
            }
            if (!any) {
                return false;
            }
        }
        if (c.getUserVerification() != null) {
            long uv = info.getUserVerification() == null ? 0 : info.getUserVerification();
            long want = c.getUserVerification();
            // Example: want 0x3 and uv 0x2 share bit 0x2, so they match. want 0x403 requires uv to
            // equal 0x403 exactly, so uv 0x3 fails. A missing uv counts as 0 and fails both forms.
            if ((want & USER_VERIFY_ALL) != 0 ? uv != want : (uv & want) == 0) {
                return false;
            }
        }
        // A missing authenticator value counts as 0, which overlaps no bit, so the criterion
        // fails. A criterion value of 0 also never matches.
        if (c.getKeyProtection() != null && (value(info.getKeyProtection()) & c.getKeyProtection()) == 0) {
            return false;
        }
        if (c.getMatcherProtection() != null && (value(info.getMatcherProtection()) & c.getMatcherProtection()) == 0) {
            return false;
        }
        if (c.getAttachmentHint() != null && ((info.getAttachmentHint() == null ? 0 : info.getAttachmentHint()) & c.getAttachmentHint()) == 0) {
            return false;
        }
        if (c.getTcDisplay() != null && (value(info.getTcDisplay()) & c.getTcDisplay()) == 0) {
            return false;
        }
        // value returns int, so contains compares an Integer with Integer elements. A boxed Short
        // would never equal an Integer.
        if (c.getAuthenticationAlgorithms() != null && !c.getAuthenticationAlgorithms().contains(value(info.getAuthenticationAlgorithm()))) {
            return false;
        }
        if (c.getAssertionSchemes() != null && !c.getAssertionSchemes().contains(info.getAssertionScheme())) {
            return false;
        }
        if (c.getAttestationTypes() != null) {
            boolean any = false;
            if (info.getAttestationTypes() != null) {
                for (Short type : info.getAttestationTypes()) {
                    // Cast to int for the same Integer equality. One shared attestation type
                    // satisfies the criterion.
                    any |= c.getAttestationTypes().contains((int) type);
                }
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps an absent Short to 0 so the bit tests and lookups above need no null checks.
     */
    private static int value(Short s) {
        return s == null ? 0 : s;
    }
}
