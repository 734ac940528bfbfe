package com.skt.trtc;

/**
 * The kind of call the media settings are made for (MediaConfig.update, toJsonString).
 */
public enum CallMode {
    ROAMING("roaming"),
    CALLAR("callar"),
    GROUP_CALL("groupcall");

    private final String productName;

    CallMode(String productName) {
        this.productName = productName;
    }

    /** The "product" the media config JSON names for this kind of call. */
    public String getProductName() {
        return productName;
    }
}
