// Stand-in for the Facebook Android SDK 3.x: the Graph API user object, its fields read by name.
package com.facebook.model;

import java.util.HashMap;

public class GraphUser {

    private final HashMap<String, Object> mProperties = new HashMap<String, Object>();

    public GraphUser(String id, String name, String email) {
        mProperties.put("id", id);
        mProperties.put("name", name);
        mProperties.put("email", email);
    }

    public String getId() {
        return (String) getProperty("id");
    }

    public String getName() {
        return (String) getProperty("name");
    }

    public Object getProperty(String propertyName) {
        return mProperties.get(propertyName);
    }
}
