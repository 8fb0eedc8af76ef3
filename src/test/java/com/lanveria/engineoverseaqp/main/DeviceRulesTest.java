/*
 * The rules the device jobs rest on: the timer id range and clearing, the orientation sensor's
 * bands, the brightness floor, the orientation applied once, and the reminder alarms' times.
 */
package com.lanveria.engineoverseaqp.main;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private Game game;

    @Before
    public void setUp() {
        game = LuaHost.launch();
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent saved an intent with this action, or
     * null when none is scheduled.
     */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Fires the alarm through the shadow, then idles the looper so whatever it posts runs before
     * the caller asserts.
     */
    static void fire(String action) {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(am).fireAlarm(alarm(action));
        LuaHost.idle();
    }

    /**
     * Counts the recorded calls to Lua whose function name matches.
     */
    private static int count(String function) {
        int n = 0;
        for (Sys.Call call : Sys.calls()) {
            n += function.equals(call.function) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void timersOutsideTheRangeAreIgnoredAndAStoppedTimerNeverFires() {
        Dict.setInt("SystemTimer", "Time", 500);
        // All three use a 500 ms delay. 999 and 2000 are expected to be dropped, leaving one
        // pending timer for 1999.
        for (int id : new int[]{999, 2000, 1999}) {
            Dict.setInt("SystemTimer", "Id", id);
            LuaHost.call("StartSystemTimer", null);
        }
        assertEquals(1, Game.mTimeoutMsgIds.size());
        // The timer is stopped before its 500 ms are up, then the looper idles 1000 ms. No timer
        // event reaches Lua, and the pending id is removed.
        LuaHost.call("StopSystemTimer", null);
        LuaHost.idleFor(1000);
        assertEquals(0, count("event_system_timer"));
        assertTrue(Game.mTimeoutMsgIds.isEmpty());
    }

    @Test
    public void orientationSensorBands() throws Exception {
        // The listener is private, so it is taken by reflection and fed angles directly.
        Field field = Game.class.getDeclaredField("mOrientationListener");
        field.setAccessible(true);
        OrientationEventListener listener = (OrientationEventListener) field.get(game);
        // Expected sequence: 270 leaves the type unset. 90 gives reverse landscape and type 4. 180
        // and -1 keep it. 240 gives landscape and type 3.
        listener.onOrientationChanged(270);
        LuaHost.idle();
        assertNull(Dict.table("InterfaceOrientationType").get("type"));
        listener.onOrientationChanged(90);
        LuaHost.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(4, Dict.getInt("InterfaceOrientationType", "type", 0));
        listener.onOrientationChanged(180);
        listener.onOrientationChanged(-1);
        LuaHost.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, game.getRequestedOrientation());
        listener.onOrientationChanged(240);
        LuaHost.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(3, Dict.getInt("InterfaceOrientationType", "type", 0));
    }

    @Test
    public void brightnessBelowTheFloorIsIgnored() {
        LuaHost.call("changeBrightness", "{\"brightness\":0.5}");
        // 0.05 is below the floor, so the 0.5 from the first call stays.
        LuaHost.call("changeBrightness", "{\"brightness\":0.05}");
        assertEquals(0.5f, game.getWindow().getAttributes().screenBrightness, 0.001);
    }

    @Test
    public void screenOrientationIsAppliedOnce() {
        LuaHost.call("changeScreenOrientation", "{\"isLandscapeState\":false}");
        // Only the first call takes effect, so the activity stays in portrait.
        LuaHost.call("changeScreenOrientation", "{\"isLandscapeState\":true}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
    }

    @Test
    public void reminderAlarmTimes() {
        long now = System.currentTimeMillis();
        // Both alarms are expected to exist right after launch, on the hour (15 for sign-in, 12
        // for new-user), and no more than a day ahead.
        for (String action : new String[]{"SIGN_TIMER", "NEWUSER_TIMER"}) {
            long at = alarm(action).getTriggerAtMs();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(at);
            assertEquals(action.startsWith("SIGN") ? 15 : 12, calendar.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, calendar.get(Calendar.MINUTE));
            assertTrue(at > now - 1000 && at <= now + AlarmManager.INTERVAL_DAY);
        }
        Dict.setInt("SubsidyPush", "state", 1);
        // With state 1 and time 60, the subsidy alarm is scheduled. Setting state 0 afterwards
        // must remove it.
        Dict.setInt("SubsidyPush", "time", 60);
        LuaHost.call("SubsidyPush", null);
        assertNotNull(alarm("SUBSIDY_TIMER"));
        assertEquals(now + 70000, alarm("SUBSIDY_TIMER").getTriggerAtMs(), 5000);
        Dict.setInt("SubsidyPush", "state", 0);
        LuaHost.call("SubsidyPush", null);
        assertNull(alarm("SUBSIDY_TIMER"));
    }
}
