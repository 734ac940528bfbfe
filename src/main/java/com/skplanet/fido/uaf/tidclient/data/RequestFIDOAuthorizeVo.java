package com.skplanet.fido.uaf.tidclient.data;

import com.skplanet.fido.uaf.tidclient.util.Request;

/**
 * Parameters of RpClient.requestFIDOAuthorize / requestFIDOReg. authType tells how token is sent:
 * 1 access token, 2 TID token, 3 cookie.
 */
public class RequestFIDOAuthorizeVo {
    public int authType;
    public String token;
    public String state;
    public String nonce;
    public String redirectUri;
    public Request.FIDO_TYPE fidoMode;
}
