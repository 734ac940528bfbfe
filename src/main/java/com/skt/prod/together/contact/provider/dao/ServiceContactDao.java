/*
 * Declares the operations on ContactEntry records: single-entry lookups by id, name, phone or uid,
 * list queries for filtered groups and search, two counts, and varargs insert, update and delete
 * methods.
 */
package com.skt.prod.together.contact.provider.dao;

import com.skt.prod.together.contact.provider.data.ContactEntry;

import java.util.List;

public interface ServiceContactDao {
    void delete(ContactEntry contactEntry);

    void deleteAll();

    ContactEntry findById(String id);

    ContactEntry findByName(String name);

    ContactEntry findByPhone(String phone);

    List<ContactEntry> getAll();

    List<ContactEntry> getBlocked();

    int getCount();

    List<ContactEntry> getDuplicates();

    List<ContactEntry> getFavorites();

    ContactEntry getByUid(String uid);

    List<ContactEntry> getHidden();

    List<ContactEntry> getPending();

    List<ContactEntry> getRecent();

    List<ContactEntry> getStarred();

    List<ContactEntry> getSyncPending();

    int getUnreadCount();

    /**
     * Varargs lets one call pass any number of entries, including none.
     */
    void insert(ContactEntry... contactEntryArr);

    List<ContactEntry> search(String query);

    void update(ContactEntry... contactEntryArr);
}
