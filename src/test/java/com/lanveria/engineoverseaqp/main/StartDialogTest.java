/*
 * Each test gets a freshly launched Game and the start dialog that launch showed, then moves the
 * clock with LuaHost.idleFor and watches isShowing. Lua closes the dialog through
 * CloseStartScreen, and activity stop and restart calls pause the minimum-time count. The
 * saved-image test launches a second time and uses startDialog again to pick up the newer dialog.
 */
package com.lanveria.engineoverseaqp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanveria.app.AppStartDialog;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start screen: shown stretched on a first create, closed by Lua's CloseStartScreen after its
 * minimum time (counted only while the activity is visible) or after two minutes, showing the
 * images Lua saved or the placeholders.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDialogTest {
    /**
     * Both fields are reassigned before each test by setUp.
     */
    private Game game;
    private AppStartDialog dialog;

    @Before
    public void setUp() {
        game = LuaHost.launch();
        dialog = startDialog();
    }

    /**
     * Scans every dialog shown so far and keeps the last AppStartDialog found. After a relaunch it
     * therefore returns the newest one, and it returns null when none was shown.
     */
    static AppStartDialog startDialog() {
        AppStartDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AppStartDialog) {
                found = (AppStartDialog) d;
            }
        }
        return found;
    }

    @Test
    public void shownStretchedWithPlaceholderAndClosedByLua() {
        assertTrue(dialog.isShowing());
        DisplayMetrics dm = game.getResources().getDisplayMetrics();
        // Window width and height equal to the display's pixel size are what "stretched" means
        // here.
        assertEquals(dm.widthPixels, dialog.getWindow().getAttributes().width);
        assertEquals(dm.heightPixels, dialog.getWindow().getAttributes().height);
        ImageView image = (ImageView) dialog.findViewById(R.id.start_image);
        // With no image saved yet, the drawable is not a BitmapDrawable, which is taken as the
        // placeholder.
        assertFalse(image.getDrawable() instanceof BitmapDrawable);

        LuaHost.idleFor(AppStartDialog.MIN_SHOW_TIME);
        LuaHost.call("CloseStartScreen", null);
        assertFalse(dialog.isShowing());
        // The first close only dismisses the dialog; splashScreenFinish is not sent until a close
        // finds no dialog left.
        assertNull(Sys.lastEvent("splashScreenFinish"));
        // With no start screen left, Lua hears that the splash is over.
        LuaHost.call("CloseStartScreen", null);
        assertEquals("true", Sys.lastEvent("splashScreenFinish").data);
    }

    @Test
    public void earlyCloseWaitsForMinimumTimeWhileActivityVisible() {
        // After 500 ms the close is deferred, because the minimum time has not yet been met.
        LuaHost.idleFor(500);
        LuaHost.call("CloseStartScreen", null);
        assertTrue(dialog.isShowing());
        // While the activity is stopped, the 10 s that pass do not count toward the minimum.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(game);
        LuaHost.idleFor(10000);
        assertTrue(dialog.isShowing());
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(game);
        // (launching itself moves the clock on a few milliseconds)
        LuaHost.idleFor(AppStartDialog.MIN_SHOW_TIME - 600);
        assertTrue(dialog.isShowing());
        LuaHost.idleFor(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closesByItselfAfterTwoMinutes() {
        // No Lua call is made: CLOSE_START_DIALOG_TIME alone closes the dialog, just after 1000 ms
        // less than it.
        LuaHost.idleFor(Game.CLOSE_START_DIALOG_TIME - 1000);
        assertTrue(dialog.isShowing());
        LuaHost.idleFor(1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nextStartShowsImagesSavedBySetStartLogoPath() throws Exception {
        // The different widths, 40 and 12, tell the start image and the logo apart after relaunch.
        Dict.setString("startLogoPath", "startPath", png("start.png", 40).getPath());
        Dict.setString("startLogoPath", "logoPath", png("logo.png", 12).getPath());
        LuaHost.call("setStartLogoPath", null);

        // The paths saved by setStartLogoPath only take effect on this next launch's dialog.
        LuaHost.launch();
        AppStartDialog next = startDialog();
        ImageView image = (ImageView) next.findViewById(R.id.start_image);
        ImageView logo = (ImageView) next.findViewById(R.id.start_logo);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(12, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Writes a bitmap of the given width and 10 pixels high as a PNG into the game's files
     * directory and returns the file.
     */
    private File png(String name, int width) throws Exception {
        File file = new File(game.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
