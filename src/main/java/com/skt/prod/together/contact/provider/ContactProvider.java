package com.skt.prod.together.contact.provider;

/**
 * The contacts part as the call screen reaches it; ContactDbManager serves it.
 */
public interface ContactProvider {
    static ContactProvider getInstance() {
        return ContactDbManager.getInstance();
    }

    void updateContact(String userId, String name, String profileInfo);
}
