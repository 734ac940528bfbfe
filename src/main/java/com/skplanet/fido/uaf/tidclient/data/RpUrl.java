package com.skplanet.fido.uaf.tidclient.data;

/**
 * Hosts of the RP server; RpClient.setHost replaces both. With the system property together.local
 * set, they point at the local RP server (port 18705) of that host.
 */
public class RpUrl {
    public static String HOST_NAME = System.getProperty("together.local") != null
            ? "http://" + System.getProperty("together.local") + ":18705" : "https://fido-rp.example";
    public static String FIDO_HOST_NAME = HOST_NAME;
}
