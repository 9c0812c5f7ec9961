// Stand-in for the OpenTok Android SDK: one client's connection to a session (compared by identity).
package com.opentok.android;

public class Connection {
}
