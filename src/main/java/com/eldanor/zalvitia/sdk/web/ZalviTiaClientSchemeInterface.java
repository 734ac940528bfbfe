/*
 * Receives custom-scheme links as a path and a query map; the map is null when the link has no
 * query.
 */
package com.eldanor.zalvitia.sdk.web;

import java.util.Map;

public interface ZalviTiaClientSchemeInterface {

    void onZalviTiaClientScheme(String path, Map<String, String> paramMap);
}
