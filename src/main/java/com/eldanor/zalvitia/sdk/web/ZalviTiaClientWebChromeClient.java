/*
 * Adds nothing to WebChromeClient; ZalviTiaClientWebView installs it as its chrome client.
 */
package com.eldanor.zalvitia.sdk.web;

import android.webkit.WebChromeClient;

public class ZalviTiaClientWebChromeClient extends WebChromeClient {
}
