/*
 * Stores a contact request between two users, plus its status. The setters write each user's
 * objectId as a plain string next to its pointer, and ParseManager's user search filters on those
 * strings.
 */
package com.torlazo.qualitytime.utils.parse.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A class that defines the contact request structure.
 * Related convenience methods are also created here.
 */
@ParseClassName("ContactRequest")
public class ParseContactRequest extends ParseObject {

    public void setFrom(ParseUser from) {
        put("from", from);
        // The string id exists so the search query can match it against user keys; an unsaved user
        // has no objectId yet.
        put("from_id", from.getObjectId());
    }

    public void setTo(ParseUser to) {
        put("to", to);
        put("to_id", to.getObjectId());
    }

    public void setStatus(String status) { put("status", status); }

    public ParseUser getFrom() { return this.getParseUser("from"); }

    public ParseUser getTo() { return this.getParseUser("to"); }

    public ParseUser getOther(ParseUser yourself) {
        // Returns "to" when the sender has the same id as yourself, and "from" otherwise, so a
        // user on neither side gets the sender.
        return this.getFrom().hasSameId(yourself) ? this.getTo() : this.getFrom();
    }
}
