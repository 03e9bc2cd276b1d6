/*
 * Stand-in for the Firebase Cloud Messaging client (not served here): one delivered message, its
 * sender and its data entries.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    public RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
