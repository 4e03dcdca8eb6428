package com.hihonor.android.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for the vendor framework's HiView event reporting: an event is written to the log.
 */
public class HiViewEx {
    private static final String TAG = "HiViewEx";

    public static Event byJson(int eventId, JSONObject json) {
        return new Event(eventId, json);
    }

    public static void report(Event event) {
        Log.i(TAG, event.toString());
    }

    public static class Event {
        private final int eventId;
        private final JSONObject json;
        private String appPackage;

        Event(int eventId, JSONObject json) {
            this.eventId = eventId;
            this.json = json;
        }

        public Event putAppInfo(Context context) {
            appPackage = context.getPackageName();
            return this;
        }

        @Override
        public String toString() {
            return "event " + eventId + " from " + appPackage + ": " + json;
        }
    }
}
