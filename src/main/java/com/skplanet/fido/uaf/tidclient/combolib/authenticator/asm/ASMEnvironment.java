/*
 * Abstracts the device-side state the ASM needs: registrations keyed by authenticator index, app
 * ID, key ID and caller ID, the account email, a saved token and the screen size.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import java.util.List;

public interface ASMEnvironment {

    String getAccountEmail();

    List<AsmAccount> getRegistrations(int loc_AuthenticatorIndex);

    String getAsmToken();

    void addRegistration(int loc_AuthenticatorIndex, String loc_AppID, String loc_KeyID, String loc_CallerID, String challengeHash,
            String userName);

    String getScreenSize();

    boolean removeRegistration(int loc_AuthenticatorIndex, String loc_AppID, String loc_KeyID, String loc_CallerID);

    List<AsmAccount> getAllRegistrations();
}
