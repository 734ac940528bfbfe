package com.skplanet.fido.uaf.tidclient.util;

import com.google.gson.Gson;

/**
 * toString of plain data objects, as their JSON.
 */
public class ToStringUtil {
    public static String toString(Object o) {
        return o.getClass().getSimpleName() + new Gson().toJson(o);
    }
}
