/*
 * Holds one list item: a view type given by each subclass constructor, the ContactEntry list
 * behind it and an optional ChosungMatch owner. Subclasses define count, name and displayName,
 * while the helpers here scan contacts to filter or test them.
 */
package com.skt.prod.together.contact.provider.data;

import app.contact.chosung.model.ChosungMatch;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContactItem {

    private int type;
    public List<ContactEntry> contacts = new ArrayList<>();

    protected ChosungMatch owner = null;

    public ChosungMatch getOwner() {
        return owner;
    }

    public abstract int count();

    public abstract String name();

    public abstract String displayName();

    public BaseContactItem(int viewType) {
        this.type = viewType;
    }

    public int getType() {
        return type;
    }

    /**
     * Keeps the entries whose isBlankId is false, in their original order, in a new list, so
     * contacts itself is left unchanged.
     */
    public List<ContactEntry> getVisibleContacts() {
        List<ContactEntry> v = new ArrayList<>();
        for (ContactEntry e : contacts) {
            if (!e.isBlankId()) {
                v.add(e);
            }
        }
        return v;
    }

    /**
     * True as soon as one entry passes ContactEntry.isActive; an empty list gives false.
     */
    public boolean hasActiveContact() {
        for (ContactEntry e : contacts) {
            if (e.isActive())
                return true;
        }
        return false;
    }

    public boolean hasInvalidContact() {
        for (ContactEntry e : contacts) {
            if (e.isBlankId())
                return true;
        }
        return false;
    }

    public void setOwner(ChosungMatch owner) {
        this.owner = owner;
    }

    public void setType(int type) {
        this.type = type;
    }
}
