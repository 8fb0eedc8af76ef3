/*
 * The start: `mvn -q test -Dtest=GameStart -Dcalls=examples/calls.txt`. Robolectric launches
 * Game with external storage mounted, the start prints what start-up published to Lua, then
 * plays each line of the calls file as Lua would:
 *   dict GROUP KEY VALUE   sets a Dict entry (a whole number is set as an int)
 *   call NAME [JSON]       puts JSON where getParam(NAME) reads it and calls OnLuaCall
 *   wait MS                lets MS milliseconds of the game's clock pass (timers, delayed closes)
 * After each step it prints every function and event that reached Lua, and the toast, dialog,
 * activity or service that the step showed or started.
 */
package com.lanveria.engineoverseaqp.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    private int mSeenCalls = 0;
    private int mSeenToasts = 0;
    private int mSeenDialogs = 0;

    @Test
    public void start() throws Exception {
        LuaHost.launch();
        System.out.println("== Game started; published to Lua:");
        for (String table : new String[]{"android_app_info", "lanveria_godsdk", "network_info"}) {
            System.out.println(table + " = " + Dict.table(table));
        }
        report();
        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) {
            System.out.println("== no -Dcalls=FILE given");
            return;
        }
        for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("== " + line);
            String[] parts = line.split("\\s+", 4);
            if (parts[0].equals("dict") && parts.length == 4) {
                if (parts[3].matches("-?\\d+")) {
                    Dict.setInt(parts[1], parts[2], Integer.parseInt(parts[3]));
                } else {
                    Dict.setString(parts[1], parts[2], parts[3]);
                }
            } else if (parts[0].equals("call") && parts.length >= 2) {
                String[] nameAndJson = line.substring(4).trim().split("\\s+", 2);
                try {
                    LuaHost.call(nameAndJson[0], nameAndJson.length > 1 ? nameAndJson[1] : null);
                } catch (Throwable t) {
                    System.out.println("   failed: " + t.getCause());
                }
            } else if (parts[0].equals("wait") && parts.length == 2) {
                LuaHost.idleFor(Long.parseLong(parts[1]));
            } else {
                System.out.println("   (not understood)");
            }
            report();
        }
    }

    private void report() {
        LuaHost.idle();
        List<Sys.Call> calls = Sys.calls();
        for (; mSeenCalls < calls.size(); mSeenCalls++) {
            System.out.println("   lua: " + calls.get(mSeenCalls));
        }
        if (ShadowToast.shownToastCount() > mSeenToasts) {
            mSeenToasts = ShadowToast.shownToastCount();
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; mSeenDialogs < dialogs.size(); mSeenDialogs++) {
            Dialog dialog = dialogs.get(mSeenDialogs);
            String text = dialog instanceof AlertDialog
                    ? " \"" + shadowOf((AlertDialog) dialog).getTitle() + "\": " + shadowOf((AlertDialog) dialog).getMessage()
                    : "";
            System.out.println("   dialog: " + dialog.getClass().getName() + text);
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedActivity()) != null) {
            System.out.println("   activity: " + intent);
        }
        while ((intent = shadowOf(LuaHost.game).getNextStartedActivity()) != null) {
            System.out.println("   activity: " + intent);
        }
        while ((intent = app.getNextStartedService()) != null) {
            System.out.println("   service: " + intent + " " + intent.getExtras());
        }
    }
}
