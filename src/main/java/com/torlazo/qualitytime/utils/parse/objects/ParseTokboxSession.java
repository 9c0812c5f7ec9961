package com.torlazo.qualitytime.utils.parse.objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.Calendar;
import java.util.Date;

/**
 * A class that stores data needed by two people to start a Tokbox
 * video chat session between them.
 */
@ParseClassName("TokboxSession")
public class ParseTokboxSession extends ParseObject {

    /**
     * Returns the Tokbox session ID
     * 
     * @return the Tokbox session ID
     */
    public String getSessionId() { return this.getString("sessionId"); }

    /**
     * Returns the Tokbox token for the session
     *
     * @return the Tokbox token
     */
    public String getToken() { return this.getString("token"); }

    /**
     * Checks whether this session is more than 23 hours old.
     * 
     * @return true if the session is more than 23 hours old, false otherwise
     */
    public boolean isExpired() {
        // Expired only when now is strictly later than createdAt plus 23 hours. A session created
        // at 10:00 expires just after 09:00 the next day.
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        // Null until the session has been saved, which makes setTime throw.
        Date createDate = getCreatedAt();
        cal.setTime(createDate);
        cal.add(Calendar.HOUR_OF_DAY, 23);
        Date expiryDate = cal.getTime();
        return now.after(expiryDate);
    }
    
    
}
