/*
 * Holds the client's shared state for one request as public fields that request and response
 * objects read and write directly. GetInfo requests put an AsmInfo under each ASM index, and
 * GetInfo responses fill in its authenticators. The query methods flatten those AsmInfos into
 * AuthenticatorInfo or DiscoveryData lists. release empties the maps and lists and zeroes
 * pendingCount, but leaves asmCount unchanged.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm;

import com.skplanet.fido.uaf.tidclient.combolib.client.asm.info.AsmInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.service.ASMRequester;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AppRegistration;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Authenticator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The client's state for one request: the discovered ASMs (by ASM index), the ASM requests still
 * waiting for a result (by request code), and the authenticator groups offered for selection.
 */
public class AsmInfoManager {
    /**
     * A HashMap, so both list methods walk the ASMs in hash order rather than in the order they
     * were added.
     */
    public Map<Integer, AsmInfo> asmInfos = new HashMap<Integer, AsmInfo>();
    public Map<Integer, ASMRequester> requesters = new HashMap<Integer, ASMRequester>();
    public List<ArrayList<ASMRequester>> requesterGroups = new ArrayList<ArrayList<ASMRequester>>();
    public List<ArrayList<AuthenticatorInfo>> matchedAuthenticators = new ArrayList<ArrayList<AuthenticatorInfo>>();
    public int pendingCount;
    /**
     * Set by GetInfoRequest to the size of asmInfos each time it stores an AsmInfo.
     */
    public int asmCount;

    /**
     * Every discovered authenticator, with keyIDs set to the keys registered for appID.
     */
    public List<AuthenticatorInfo> getAuthenticatorInfos(String appID) {
        // Changes the stored AuthenticatorInfo objects in place instead of copying them. Each call
        // therefore overwrites the keyIDs left by an earlier call made with a different appID.
        List<AuthenticatorInfo> result = new ArrayList<AuthenticatorInfo>();
        for (AsmInfo asmInfo : asmInfos.values()) {
            // An ASM whose authenticator list is still null is skipped; GetInfoRequest stores null
            // until a response arrives.
            if (asmInfo.getAuthenticatorInfos() == null) {
                continue;
            }
            for (AuthenticatorInfo info : asmInfo.getAuthenticatorInfos()) {
                List<String> keyIDs = new ArrayList<String>();
                // Registrations are looked up by the authenticator index widened to int. A null
                // result leaves the key list empty.
                List<AppRegistration> regs = asmInfo.getAppRegistrations().get((int) info.getAuthenticatorIndex());
                if (regs != null) {
                    for (AppRegistration reg : regs) {
                        // A null appID argument matches nothing. Key IDs from several
                        // registrations with the same appID are added one after another.
                        if (reg.getAppID() != null && reg.getAppID().equals(appID) && reg.getKeyIDs() != null) {
                            keyIDs.addAll(reg.getKeyIDs());
                        }
                    }
                }
                // Set to an empty list, never null, when no registration matches.
                info.setKeyIDs(keyIDs);
                result.add(info);
            }
        }
        return result;
    }

    public AuthenticatorInfo findAuthenticatorInfo(String appID, String aaid) {
        // Returns the first match in map order. Calling this also resets the keyIDs of every
        // authenticator for appID.
        for (AuthenticatorInfo info : getAuthenticatorInfos(appID)) {
            if (info.getAaid() != null && info.getAaid().equals(aaid)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The discovered authenticators in the form of DiscoveryData.
     */
    public List<Authenticator> getAuthenticators() {
        List<Authenticator> authenticators = new ArrayList<Authenticator>();
        for (AsmInfo asmInfo : asmInfos.values()) {
            if (asmInfo.getAuthenticatorInfos() == null) {
                continue;
            }
            for (AuthenticatorInfo info : asmInfo.getAuthenticatorInfos()) {
                Authenticator a = new Authenticator();
                a.setTitle(info.getTitle());
                a.setAaid(info.getAaid());
                a.setDescription(info.getDescription());
                a.setSupportedUAFVersions(info.getAsmVersions());
                a.setAssertionScheme(info.getAssertionScheme());
                a.setAuthenticationAlgorithm(value(info.getAuthenticationAlgorithm()));
                a.setAttestationTypes(info.getAttestationTypes());
                // Null is mapped to 0 before unboxing, so a missing value does not throw
                // NullPointerException.
                a.setUserVerification(info.getUserVerification() == null ? 0 : info.getUserVerification());
                a.setKeyProtection(value(info.getKeyProtection()));
                a.setMatcherProtection(value(info.getMatcherProtection()));
                a.setAttachmentHint(info.getAttachmentHint() == null ? 0 : info.getAttachmentHint());
                a.setIsSecondFactorOnly(info.isSecondFactorOnly());
                a.setTcDisplay(value(info.getTcDisplay()));
                a.setTcDisplayContentType(info.getTcDisplayContentType());
                a.setIcon(info.getIcon());
                a.setSupportedExtensionIDs(info.getSupportedExtensionIDs());
                authenticators.add(a);
            }
        }
        return authenticators;
    }

    /**
     * For example, value(null) returns 0 and value((short) 7) returns 7.
     */
    private static short value(Short s) {
        return s == null ? 0 : s;
    }

    public void release() {
        asmInfos.clear();
        requesters.clear();
        requesterGroups.clear();
        matchedAuthenticators.clear();
        pendingCount = 0;
    }
}
