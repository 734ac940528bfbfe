/*
 * Lets the web view client tell its host when a page starts, finishes or times out.
 */
package com.eldanor.zalvitia.sdk.web;

public interface PageListener {

    void onPageStarted();

    void onPageFinished();

    void onReceivedErrorTimeout();
}
