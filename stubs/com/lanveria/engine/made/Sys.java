/*
 * Stand-in for the engine's native bridge into the Lua VM. callLua runs a global Lua function in
 * the real engine; here each call is recorded in order, and when it is the event entry that
 * HandlerManager.luaCallEvent uses, the event name and its JSON are read from Dict as the Lua
 * side would read them. getString answers the engine's settings: the storage folders lie under
 * the app's files folder.
 */
package com.lanveria.engine.made;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Sys {
    /**
     * The Lua function that receives every event, and the Dict group and key naming the event.
     * The event's JSON lies in Dict group EVENT, key EVENT + "_result".
     */
    public static final String EVENT_FUNCTION = "event_call";
    public static final String EVENT_GROUP = "LuaEventCall";

    public static class Call {
        public final String function;
        public final String event;
        public final String data;
        public final Thread thread = Thread.currentThread();

        Call(String function, String event, String data) {
            this.function = function;
            this.event = event;
            this.data = data;
        }

        @Override
        public String toString() {
            return event == null ? function + "()" : function + "(" + event + ", " + data + ")";
        }
    }

    private static final List<Call> sCalls = new ArrayList<Call>();

    public static int callLua(String function) {
        String event = null;
        String data = null;
        if (EVENT_FUNCTION.equals(function)) {
            event = Dict.getString(EVENT_GROUP, EVENT_GROUP);
            data = Dict.getString(event, event + "_result");
        }
        synchronized (sCalls) {
            sCalls.add(new Call(function, event, data));
        }
        return 0;
    }

    public static String getString(String key) {
        AppActivity activity = AppActivity.getInstance();
        if (activity == null) {
            return "";
        }
        File files = activity.getFilesDir();
        if ("storage_user_images".equals(key)) {
            return new File(files, "images").getAbsolutePath();
        }
        if ("storage_user_audio".equals(key)) {
            return new File(files, "audio").getAbsolutePath();
        }
        return "";
    }

    public static List<Call> calls() {
        synchronized (sCalls) {
            return new ArrayList<Call>(sCalls);
        }
    }

    /**
     * The newest call that delivered the named event, or null.
     */
    public static Call lastEvent(String event) {
        synchronized (sCalls) {
            for (int i = sCalls.size() - 1; i >= 0; i--) {
                if (event.equals(sCalls.get(i).event)) {
                    return sCalls.get(i);
                }
            }
        }
        return null;
    }

    public static void clear() {
        synchronized (sCalls) {
            sCalls.clear();
        }
    }
}
