// Stand-in for the Facebook Android SDK 3.x: the answer to a Graph API request (the app reads only the user).
package com.facebook;

public class Response {

    Response() {
    }
}
