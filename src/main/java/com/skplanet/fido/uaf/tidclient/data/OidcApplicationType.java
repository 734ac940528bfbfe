package com.skplanet.fido.uaf.tidclient.data;

/**
 * Which provider applications an authenticator listing asks for; BIO is compared by name with the
 * listing's applicationType.
 */
public enum OidcApplicationType {
    ALL, BIO, SCHEME
}
