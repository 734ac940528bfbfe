package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import android.util.Base64;

import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;

public class Extension {
    /**
     * When the JSON omits fail_if_unknown it reads as false, because the field is a primitive
     * boolean.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("data")
    private String data;
    @SerializedName("fail_if_unknown")
    private boolean fail_if_unknown;

    /**
     * @return the data
     */
    public String getData() {
        return data;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @return the fail_if_unknown
     */
    public boolean isFail_if_unknown() {
        return fail_if_unknown;
    }

    /**
     * @param data
     *            the data to set
     */
    public void setData(String data) {
        // data must be non-null. The stored value is standard Base64 of its UTF-8 bytes, with
        // padding and line breaks, not Base64URL. For example, "a" is stored as "YQ==\n", and
        // getData returns that encoded form.
        byte[] bytes = null;
        try {
            bytes = data.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Calling setData on an already encoded value encodes it a second time.
        this.data = Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * @param fail_if_unknown
     *            the fail_if_unknown to set
     */
    public void setFail_if_unknown(boolean fail_if_unknown) {
        this.fail_if_unknown = fail_if_unknown;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }
}
