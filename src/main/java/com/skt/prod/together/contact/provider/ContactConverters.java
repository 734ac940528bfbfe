/*
 * Converts values to and from their stored string forms: a list of strings to and from a JSON
 * array through Gson, and an Android Uri to and from its string, with null passed through
 * unchanged for the Uri pair.
 */
package com.skt.prod.together.contact.provider;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ContactConverters {

    public static String listToJson(ArrayList<String> numberList) {
        Gson gson = new Gson();
        return gson.toJson(numberList);
    }

    public static ArrayList<String> jsonToList(String json) {
        // The anonymous TypeToken subclass keeps the generic type at runtime, so Gson builds an
        // ArrayList of String rather than a raw list.
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();

        Gson gson = new Gson();
        return gson.fromJson(json, type);
    }

    public static String uriToString(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    public static Uri stringToUri(String uriString) {
        return uriString == null ? null : Uri.parse(uriString);
    }
}
