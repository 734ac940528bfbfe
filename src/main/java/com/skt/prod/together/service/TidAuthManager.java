package com.skt.prod.together.service;

/**
 * The name the start-up flow uses for the login state that AuthManager keeps: authorized means a
 * token expiry is stored, and clearing drops every stored auth value.
 */
public class TidAuthManager {

    private static final TidAuthManager instance = new TidAuthManager();

    public static TidAuthManager getInstance() {
        return instance;
    }

    public boolean hasAuthorized() {
        return AuthManager.getInstance().isLoggedIn();
    }

    public void clearAuthData() {
        AuthManager.getInstance().clearAuthData();
    }
}
