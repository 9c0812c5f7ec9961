/*
 * Wraps the Parse SDK for the app: init sets up the client, a default object ACL, the device
 * installation and the typed subclasses, and the rest builds users, contact requests and queries,
 * edits the current user, and sends pushes. Contact search depends on fields written here and in
 * ParseContactRequest: users get name_low and objectId_copy, and requests get from_id and to_id.
 * Pushes get a "_PARSE" suffix on their action so that ParsePushReceiver can strip it and
 * rebroadcast. The static mOther holds the user of the current call, shared by every caller.
 */
package com.torlazo.qualitytime.utils.parse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.widget.ImageView;

import com.torlazo.qualitytime.R;
import com.torlazo.qualitytime.utils.Utilities;
import com.torlazo.qualitytime.utils.parse.objects.ParseBook;
import com.torlazo.qualitytime.utils.parse.objects.ParseChatMessage;
import com.torlazo.qualitytime.utils.parse.objects.ParseContactRequest;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;
import com.torlazo.qualitytime.utils.parse.objects.ParseTokboxSession;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class containing Parse utility methods
 */
public class ParseManager {

    public enum PARSE_USER_TYPE {
        REGULAR,
        FACEBOOK,
        GOOGLEPLUS
    }

    /**
     * The other user of the active call, or null when there is none; setOther(null) ends the "on
     * call" state that isOnCall reports.
     */
    private static ParseUser mOther;

    public static void init(Context ctx) {
        String app_id = "YOUR_PARSE_APPLICATION_ID";
        String client_key = "YOUR_PARSE_CLIENT_KEY";

        Parse.initialize(new Parse.Configuration.Builder(ctx).applicationId(app_id).clientKey(client_key)
                .server(ctx.getString(R.string.parse_server_url)).build());
        // An ACL with no grants is made the default, and the true flag adds read and write access
        // for the current user, so each new object starts out visible only to its creator.
        ParseACL defaultACL = new ParseACL();
        ParseACL.setDefaultACL(defaultACL, true);

        ParseInstallation.getCurrentInstallation().saveInBackground();

        // Sub-class registrations
        ParseObject.registerSubclass(ParseChatMessage.class);
        // Registration maps each ParseClassName to its subclass, so queries built from these
        // classes return typed objects with their getters.
        ParseObject.registerSubclass(ParseTokboxSession.class);
        ParseObject.registerSubclass(ParseContactRequest.class);
        ParseObject.registerSubclass(ParseBook.class);
        ParseObject.registerSubclass(ParsePurchaseItem.class);
    }

    public static boolean isOnCall() {
        return mOther != null;        
    }
    
    /**
     * Marks push actions so ParsePushReceiver catches them first; "com.torlazo.qualitytime.CHAT"
     * becomes "com.torlazo.qualitytime.CHAT_PARSE", and deparsifyIntentAction undoes this.
     */
    public static String parsifyIntentAction(String action) {
        return action + "_PARSE";
    }

    public static String deparsifyIntentAction(String action) {
        // The action must end in "_PARSE"; the code cuts the last six characters without checking,
        // so "X_PARSE" becomes "X", and an action shorter than six characters throws.
        return action.substring(0, action.length() - "_PARSE".length());
    }

    public static ParseUser createParseUser(final String username, final String password, final String name,
                                            ParseManager.PARSE_USER_TYPE type) {
        ParseUser user = new ParseUser();
        user.setUsername(username);
        user.setPassword(password);
        user.put("Name", name);
        // A lowercase copy of the name lets createUserSearchQueryFilter match case-insensitively;
        // a null name throws here.
        user.put("name_low", name.toLowerCase());
        // The enum constant's name is stored, for example "FACEBOOK"; the user is only built here,
        // and the caller must sign it up or save it.
        user.put("user_type", type.toString());

        return user;
    }

    public static String getUserName(ParseUser user) {
        return user.getString("Name");
    }

    public static void getUserPic(final ImageView vUserPic) {
        final ParseFile userPic = (ParseFile)ParseUser.getCurrentUser().get("picture");
        if (userPic == null) { return; }
        try {
            userPic.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null && data != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        vUserPic.setImageBitmap(bitmap);
                    }
                }
            });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the bitmap as a JPEG at quality 100. The file is linked to the current user only
     * after the upload succeeds. If the upload fails, saveCallback gets its error.
     */
    public static void setUserPic(Context context, Bitmap bitmap, final SaveCallback saveCallback) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();

        final ParseFile userPic = new ParseFile(data);

        userPic.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    ParseUser currentUser = ParseUser.getCurrentUser();
                    currentUser.put("picture", userPic);
                    // With a callback, the callback receives the result of the user save, not the
                    // file upload.
                    if (saveCallback != null) {
                        currentUser.saveInBackground(saveCallback);
                    } else {
                        currentUser.saveInBackground();
                    }
                } else if (saveCallback != null) {
                    saveCallback.done(e);
                }
            }
        });
    }

    public static void setUserInstallation(ParseUser user) {
        user.put("Installation", ParseInstallation.getCurrentInstallation());
        user.saveInBackground();
    }

    public static ParseContactRequest createContactRequest(ParseUser fromUser, ParseUser toUser) {
        ParseContactRequest request = new ParseContactRequest();
        request.setFrom(fromUser);
        request.setTo(toUser);
        // The new request is not saved here; in the "PENDING" state it is what
        // createContactRequestQuery finds for the receiving user.
        request.setStatus("PENDING");

        return request;
    }

    public static boolean hasUserLocation(ParseUser user) {
        return user.has("location");
    }

    public static ParseGeoPoint getUserLocation(ParseUser other) {
        return other.getParseGeoPoint("location");
    }

    public static void updateUserLocation(Location location) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        ParseGeoPoint latlon = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
        currentUser.put("location", latlon);
        currentUser.saveInBackground();
    }

    public static void setOther(ParseUser other) {
        mOther = other;
    }

    public static ParseUser getOther() {
        return mOther;
    }

    public static void postUserSignup(ParseUser user) {
        // The objectId exists only after the user is saved, so this must run after signup; the
        // copy is what the search filter compares against from_id.
        user.put("objectId_copy", user.getObjectId());
        user.saveInBackground();
    }

    // Query methods

    public static ParseQuery<ParseContactRequest> createBaseContactsQuery(ParseUser user,
                                                                          ParseQuery.CachePolicy cachePolicy,
                                                                          String... status) {
        Utilities.logD("[Base contact request query] >>");

        ParseQuery<ParseContactRequest> queryFrom = ParseQuery.getQuery(ParseContactRequest.class);
        queryFrom.whereEqualTo("from", user);

        Utilities.logD("[Query from] >> " + queryFrom);
        ParseQuery<ParseContactRequest> queryTo = ParseQuery.getQuery(ParseContactRequest.class);
        queryTo.whereEqualTo("to", user);
        Utilities.logD("[Query to] >> " + queryTo);
        List<ParseQuery<ParseContactRequest>> queries = new ArrayList<ParseQuery<ParseContactRequest>>();
        queries.add(queryFrom);
        queries.add(queryTo);

        // The OR matches requests where the user is either sender or receiver, and the status
        // filter then keeps those whose status is one of the given values, for example "ACCEPTED".
        ParseQuery<ParseContactRequest> query = ParseQuery.or(queries);
        query.whereContainedIn("status", Arrays.asList(status));
        query.setCachePolicy(cachePolicy);
        // Including both pointers fetches the full user objects with the results, so getOther and
        // getUserName work on them without another fetch.
        query.include("from");
        query.include("to");

        Utilities.logD("[Final query] >> " + query);

        return query;
    }

    public static ParseQuery<ParseContactRequest> createContactsQuery(ParseUser user, ParseQuery.CachePolicy cachePolicy) {
        Utilities.logD("[Create contacts query] >> " + createBaseContactsQuery(user, cachePolicy, "ACCEPTED"));
        return createBaseContactsQuery(user, cachePolicy, "ACCEPTED");
    }

    public static ParseQuery<ParseContactRequest> createContactRequestQuery(ParseUser user,
                                                                            ParseQuery.CachePolicy cachePolicy) {
        ParseQuery<ParseContactRequest> query = ParseQuery.getQuery(ParseContactRequest.class);
        query.whereEqualTo("to", user);
        query.whereEqualTo("status", "PENDING");
        query.setCachePolicy(cachePolicy);
        query.include("from");

        return query;
    }

    /**
     * Turns the users into their objectIds and selects installations whose "User" field points to
     * one of those users, so a push reaches each of their devices.
     */
    private static ParseQuery<ParseInstallation> createInstallationQuery(ParseUser... toUsers) {
        List<String> idList = new LinkedList<String>();
        for (ParseUser user : toUsers) {
            idList.add(user.getObjectId());
        }

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereContainedIn("objectId", idList);

        ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
        query.whereMatchesQuery("User", userQuery);

        return query;
    }

    public static ParseQuery<ParseUser> createUserSearchQueryFilter(
            ParseUser user, String search, ParseQuery<ParseContactRequest> requests) {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Leaves out users who appear as to_id or from_id in the given requests, then keeps names
        // whose lowercase form contains the lowercased search text.
        query.whereDoesNotMatchKeyInQuery("objectId", "to_id", requests);
        query.whereDoesNotMatchKeyInQuery("objectId_copy", "from_id", requests);
        query.whereContains("name_low", search.toLowerCase());
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

        return query;
    }

    // Push notifications

    public static void sendPush(JSONObject data, ParseUser... toUsers) throws JSONException {
        // getString throws JSONException if data has no "action"; the caller's JSONObject is
        // changed in place to carry the suffixed action.
        String action = data.getString("action");
        action = parsifyIntentAction(action);
        data.put("action", action);

        ParseQuery<ParseInstallation> query = createInstallationQuery(toUsers);

        ParsePush push = new ParsePush();
        push.setData(data);
        push.setQuery(query);
        push.sendInBackground();
    }

    public static void sendMessage(ParseChatMessage message) {
        try {
            JSONObject data = new JSONObject();
            // Only the receiving user is targeted; the payload carries the text and both objectIds
            // for the receiver to read.
            data.put("action", "com.torlazo.qualitytime.CHAT");
            data.put("message", message.getMessage());
            data.put("from", message.getFrom().getObjectId());
            data.put("to", message.getTo().getObjectId());

            ParseManager.sendPush(data, message.getTo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Tokbox

    public static ParseQuery<ParseTokboxSession> createTokboxSessionQuery(ParseUser... users) {
        ParseQuery<ParseTokboxSession> query = ParseQuery.getQuery(ParseTokboxSession.class);
        // Sessions that list all the given users are sorted newest first, so the first result is
        // the latest one for that set of users.
        query.addDescendingOrder("createdAt");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        query.whereContainsAll("users", Arrays.asList(users));

        return query;
    }

    // In app purchase

    public static ParseQuery<ParsePurchaseItem> createPurchaseItemQuery(String type) {
        ParseQuery<ParsePurchaseItem> query = ParseQuery.getQuery(ParsePurchaseItem.class);
        query.whereEqualTo("type", type);
        // Sorting is descending on is_free, so free items (true) come before paid ones;
        // NETWORK_ONLY skips the local cache.
        query.addDescendingOrder("is_free");
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        return query;
    }
}
