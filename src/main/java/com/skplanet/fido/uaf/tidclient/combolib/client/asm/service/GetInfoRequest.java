/*
 * Prepares the first request sent to an ASM. setUserName and setUserFidoType must run before
 * getIntent, because getIntent copies those fields into the intent extras and saves that copy. The
 * copy is saved before the message extra is added, so later requests can add their own message to
 * it. GetInfoResponse then fills the authenticators of that same AsmInfo.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm.service;

import android.content.ComponentName;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.combolib.client.asm.AsmInfoManager;
import com.skplanet.fido.uaf.tidclient.combolib.client.asm.info.AsmInfo;
import com.skplanet.fido.uaf.tidclient.combolib.client.client.request.ClientRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.Request;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;

/**
 * GetInfo request to one discovered ASM. Its intent (with the user name and FIDO types) is kept in
 * a new AsmInfo under the ASM index, and every later request to that ASM reuses it.
 */
public class GetInfoRequest extends ASMRequester {
    private final ComponentName componentName;
    private final int asmIndex;
    private final AsmInfoManager asmInfoManager;
    private String userName;
    private String fidoType;
    /**
     * Sent with fidoType as its own extra. Both stay null unless setUserFidoType runs.
     */
    private String nextFidoType;

    public GetInfoRequest(ClientRequest uafProtocol, ComponentName componentName, int asmIndex, AsmInfoManager asmInfoManager) {
        this.uafProtocol = uafProtocol;
        this.componentName = componentName;
        this.asmIndex = asmIndex;
        this.asmInfoManager = asmInfoManager;
    }

    public int getAsmIndex() {
        return asmIndex;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserFidoType(String fidoType, String nextFidoType) {
        this.fidoType = fidoType;
        this.nextFidoType = nextFidoType;
    }

    @Override
    public ASMRequest makeASMRequest(Version version) {
        ASMRequest asmRequest = new ASMRequest();
        asmRequest.setRequestType(Request.GetInfo);
        asmRequest.setAsmVersion(version);
        return asmRequest;
    }

    @Override
    public Object makeInArgs() {
        // GetInfo takes no input arguments.
        return null;
    }

    @Override
    public Intent getIntent(String message) {
        // The standard FIDO operation action with the ASM JSON MIME type, pointed at one ASM
        // through its component.
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.setType("application/fido.uaf_asm+json");
        intent.setComponent(componentName);
        intent.putExtra("userName", userName);
        intent.putExtra("fidoType", fidoType);
        intent.putExtra("nextFidoType", nextFidoType);
        AsmInfo asmInfo = new AsmInfo();
        // A null authenticator list marks an ASM that has not answered yet; AsmInfoManager skips
        // such entries.
        asmInfo.setAuthenticatorInfos(null);
        // Intent's copy constructor copies the extras, so the saved intent never holds the message
        // added below.
        asmInfo.setIntent(new Intent(intent));
        // Replaces any AsmInfo already under this index, along with its authenticators and
        // registrations.
        asmInfoManager.asmInfos.put(asmIndex, asmInfo);
        // Example: ASMs at indexes 0 and 1 give 2. Repeating index 0 still gives 2.
        asmInfoManager.asmCount = asmInfoManager.asmInfos.size();
        intent.putExtra("message", message);
        return intent;
    }

    @Override
    public int startIntent(Intent intent) {
        return RegisterRequest.startForResult(uafProtocol, intent);
    }
}
