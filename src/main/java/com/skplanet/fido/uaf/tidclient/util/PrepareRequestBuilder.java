/*
 * Collects the options of a prepare request through chained setters that each return this. Getters
 * read the options back. Defaults are an application type of ALL, a prepare path of "keys", and a
 * provider-only flag of false, while the IDs and package names start as null.
 */
package com.skplanet.fido.uaf.tidclient.util;

import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;

public class PrepareRequestBuilder {
    private String targetId;
    /**
     * Is used when setOIDCApplicationType is never called, and a setter call can replace it with
     * null.
     */
    private OidcApplicationType OIDCApplicationType = OidcApplicationType.ALL;
    private boolean isOnlyProviderAuthenticator;
    /**
     * Is read through getTargetAppPackageName and written through setTargetAppPackageName.
     */
    private String targetPackageName;
    private String subByFIDO;
    private String packageName;
    /**
     * Stays "keys" unless setPreparePath replaces it.
     */
    private String preparePath = "keys";
    public OidcApplicationType getOIDCApplicationType() { return OIDCApplicationType;}

    public String getPackageName() { return packageName; }

    public String getPreparePath() { return preparePath;}

    public String getTargetAppPackageName() {
        return targetPackageName;
    }

    public String getTargetId() {
        return targetId;
    }

    public boolean isOnlyProviderAuthenticator() {
        return isOnlyProviderAuthenticator;
    }

    /**
     * Stores the value without checking, so passing null replaces the ALL default.
     */
    public PrepareRequestBuilder setOIDCApplicationType(OidcApplicationType OIDCType) {
        this.OIDCApplicationType = OIDCType;
        return this;
    }

    public PrepareRequestBuilder setOnlyProviderAuthenticator(boolean onlyProvider) {
        this.isOnlyProviderAuthenticator = onlyProvider;
        return this;
    }

    public PrepareRequestBuilder setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public PrepareRequestBuilder setPreparePath(String preparePath) {
        this.preparePath = preparePath;
        return this;
    }

    public PrepareRequestBuilder setTargetAppPackageName(String packagename) {
        this.targetPackageName = packagename;
        return this;
    }

    public PrepareRequestBuilder setTargetId(String targetId) {
        this.targetId = targetId;
        return this;
    }
}
