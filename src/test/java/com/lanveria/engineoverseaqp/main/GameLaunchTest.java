/*
 * Launches Game in Robolectric through LuaHost before each test. It then checks what start-up
 * wrote into Dict for Lua, the static handles start-up set, and that the GL view pauses and
 * resumes with the activity. It also checks that a system timer's id and event reach Lua once its
 * delay has run on the main looper's clock.
 */
package com.lanveria.engineoverseaqp.main;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.GhostLib;
import com.lanveria.engine.made.Sys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {
    private Game game;

    @Before
    public void setUp() {
        game = LuaHost.launch();
    }

    @Test
    public void startUpPublishesAppInfoToLua() {
        Map<String, Object> info = Dict.table("android_app_info");
        assertEquals(1, info.get("version_code"));
        assertEquals("com.lanveria.engineoverseaqp.main", info.get("packages"));
        assertEquals(game.getFilesDir().toString(), info.get("files_path"));
        assertEquals(0, info.get("app_launch_count"));
        assertFalse(Dict.table("lanveria_godsdk").isEmpty());
        assertSame(game, GameActivity.mActivity);
        assertSame(game.getGLView(), game.mGLView);
        assertNotNull(Game.getGameHandler());
        assertEquals(2, GhostLib.getOrientation());
        // Pausing through the instrumentation must pause the GL view, and resuming must unpause
        // it, so the view follows the activity's lifecycle.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        assertTrue(game.mGLView.isPaused());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        assertFalse(game.mGLView.isPaused());
    }

    @Test
    public void systemTimerReachesLuaWithItsId() {
        Dict.setInt("SystemTimer", "Id", 1500);
        Dict.setInt("SystemTimer", "Time", 3000);
        LuaHost.call("StartSystemTimer", null);
        // Setting the id back to 0 after the start means the 1500 read later must have been
        // written again when the timer fired.
        Dict.setInt("SystemTimer", "Id", 0);
        // This moves the main looper's clock by exactly the timer's Time of 3000 ms, then idles
        // until the Lua thread and the looper are both quiet.
        LuaHost.idleFor(3000);
        assertEquals(1500, Dict.getInt("SystemTimer", "Id", 0));
        assertTrue(Sys.calls().toString().contains("event_system_timer"));
    }
}
