package com.torlazo.qualitytime.utils.parse.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

/**
 * A class that encapsulates a Chat message to be sent and provides
 * convenience methods to access the message and to and from info.
 */
@ParseClassName("ChatMessage")
public class ParseChatMessage extends ParseObject {

    /**
     * A default constructor required by Parse SDK
     */
    public ParseChatMessage() {}
    
    /**
     * Sets the fields locally only; nothing is stored until the caller saves the object.
     */
    public ParseChatMessage(ParseUser from, ParseUser to, String message) {
        this.setFrom(from);
        this.setTo(to);
        this.setMessage(message);
    }
    
    public void setFrom(ParseUser from) { this.put("from", from); }
    
    public void setTo(ParseUser to) { this.put("to", to); }
    
    public void setMessage(String message) { this.put("message", message); }
    
    /**
     * Returns null when the field is unset. The same holds for getTo and getMessage.
     */
    public ParseUser getFrom() { return this.getParseUser("from"); }
    
    public ParseUser getTo() { return this.getParseUser("to"); }
    
    public String getMessage() { return this.getString("message"); }
}
