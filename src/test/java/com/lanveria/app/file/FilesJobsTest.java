/*
 * Robolectric tests that start each file, download, update and upload job the way Lua does:
 * through LuaHost.call, through a message to the game handler, or by calling a helper directly.
 * Each test then checks both the disk and the answer Lua would get. Answers arrive either as an
 * event, read through event(), which waits for it, or as Dict values read back with a -1 default,
 * so that a missing answer differs from 0. Each test gets a freshly launched game and its own
 * LocalServer, whose files map the tests fill with bodies to download and whose posts they read
 * uploads from; tearDown stops that server.
 */
package com.lanveria.app.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanveria.downloader.service.DownloadService;
import com.lanveria.downloader.util.AppCheckHelper;
import com.lanveria.downloader.util.LocalBroadcastUtil;
import com.lanveria.engine.common.UploadDumpFile;
import com.lanveria.engine.made.Dict;
import com.lanveria.engine.made.Sys;
import com.lanveria.engineoverseaqp.main.Game;
import com.lanveria.engineoverseaqp.main.GameActivity;
import com.lanveria.engineoverseaqp.main.LuaHost;
import com.lanveria.util.MD5Util;
import com.lanveria.util.SDCardUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import io.sigpipe.jbsdiff.Diff;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The file and download jobs, each started as Lua starts it. */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
    private Game game;
    private LocalServer server;
    private File files;

    @Before
    public void setUp() throws Exception {
        // Each test starts from a newly launched game; files is its internal files folder, and the
        // tests write everything under it.
        game = LuaHost.launch();
        server = new LocalServer();
        files = game.getFilesDir();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static JSONObject event(String name) throws Exception {
        // Polls until an event of that name has been recorded. The name is the assertion message,
        // so a timeout says which answer never came. Sys.clear runs after the data is parsed and
        // before the test makes its next call.
        assertTrue(name, LuaHost.waitFor(() -> Sys.lastEvent(name) != null));
        JSONObject json = new JSONObject(Sys.lastEvent(name).data);
        Sys.clear();
        return json;
    }

    private static String json(Object... kv) throws Exception {
        JSONObject json = new JSONObject();
        // Arguments alternate key and value: json("path", "/a") gives {"path":"/a"}. Numbers stay
        // numbers, as the timeout 5000 does below, and an odd count of arguments throws.
        for (int i = 0; i < kv.length; i += 2) {
            json.put((String) kv[i], kv[i + 1]);
        }
        return json.toString();
    }

    private TextView dialogText() {
        // The progress text is the first child of the first child of the dialog's content view, so
        // this lookup breaks if the dialog layout changes.
        return (TextView) ((ViewGroup) ((ViewGroup) game.progressDialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void unzipNewGamesUnpacksHallAndDropsOlderFiles() throws Exception {
        // The first call unpacks the bundled games. The second call comes after a stray file is
        // planted in hall/scripts; it must remove that file while still writing the packaged ones.
        LuaHost.call("unzipNewGames", null);
        File version = new File(files, "hall/version.txt");
        assertEquals("v1\n", new String(Files.readAllBytes(version.toPath())));
        File stale = new File(files, "hall/scripts/old.lua");
        assertTrue(stale.createNewFile());
        LuaHost.call("unzipNewGames", null);
        assertFalse(stale.exists());
        assertTrue(new File(files, "hall/scripts/main.lua").exists());
        assertTrue(new File(files, "ddz/main.lua").exists());
        // An empty ShowToast parameter shows that no toast was asked for while unpacking
        // succeeded.
        assertEquals("", Dict.getString("ShowToast", "ShowToast_parm"));
        FileUtil.deleteDirectory(new File(files, "ddz"));
        // Replacing the ddz folder with a plain file makes the next unpack fail there, and that
        // failure must end in a long toast (long = 1).
        assertTrue(new File(files, "ddz").createNewFile());
        LuaHost.call("unzipNewGames", null);
        assertEquals(1, new JSONObject(Dict.getString("ShowToast", "ShowToast_parm")).getInt("long"));
    }

    @Test
    public void directoryCallsWorkOnDiskAndAnswerFlags() throws Exception {
        File dir = new File(files, "a/b");
        String path = json("path", dir.getPath());
        LuaHost.call("createDirectory", path);
        assertEquals(1, event("createDirectory").getInt("flag"));
        assertTrue(new File(dir, "x.txt").createNewFile());
        LuaHost.call("isCanWriteFile", dir + "/x.txt");
        assertEquals(1, Dict.getInt("LuaEventCall", "isCanWriteFile", -1));
        // clearDirectory empties the folder but keeps it. The file it held can no longer be read,
        // while the folder is still there for deleteDirectory.
        LuaHost.call("clearDirectory", path);
        assertEquals(1, event("clearDirectory").getInt("flag"));
        LuaHost.call("isCanReadFile", dir + "/x.txt");
        assertEquals(0, Dict.getInt("LuaEventCall", "isCanReadFile", -1));
        LuaHost.call("deleteDirectory", path);
        assertEquals(1, event("deleteDirectory").getInt("flag"));
        assertFalse(dir.exists());
        // deleteUpdate works on the hidden .<package>/update folder under the external storage
        // root and sends no event, so the test polls until the folder is gone.
        File update = new File(SDCardUtil.getExternalStorageRootPath() + "/." + game.getPackageName() + "/update/1.zip");
        update.getParentFile().mkdirs();
        assertTrue(update.createNewFile());
        LuaHost.call("deleteUpdate", null);
        assertTrue(LuaHost.waitFor(() -> !update.getParentFile().exists()));
    }

    @Test
    public void gzipBase64RoundTripAndJsonChecks() throws Exception {
        // The non-ASCII text checks that the zip and base64 path keeps every byte through the
        // default charsets.
        String text = "{\"name\":\"牌局\",\"n\":[1,2]}";
        LuaHost.call("syncZipBase64CheckJsonFormatForLua", json("content", text));
        JSONObject zipped = event("syncZipBase64CheckJsonFormatForLua");
        assertEquals(1, zipped.getInt("flag"));
        LuaHost.call("syncUnBase64UngzipCheckJsonFormatForLua", json("content", zipped.getString("result")));
        JSONObject back = event("syncUnBase64UngzipCheckJsonFormatForLua");
        assertEquals(1, back.getInt("flag"));
        assertEquals(text, back.getString("result"));
        String bad = json("content", "bm90IGd6aXA=");
        // Content that the unzip call cannot read must answer flag 0, with the whole request JSON
        // echoed back as result.
        LuaHost.call("syncUnBase64UngzipCheckJsonFormatForLua", bad);
        back = event("syncUnBase64UngzipCheckJsonFormatForLua");
        assertEquals(0, back.getInt("flag"));
        assertEquals(bad, back.getString("result"));
        // Text zipped in GBK reads back only in GBK.
        LuaHost.call("syncZipBase64CheckJsonFormatForLua", json("content", text, "srcCharset", "GBK"));
        String gbk = event("syncZipBase64CheckJsonFormatForLua").getString("result");
        LuaHost.call("syncUnBase64UngzipCheckJsonFormatForLua", json("content", gbk, "outCharset", "GBK"));
        assertEquals(text, event("syncUnBase64UngzipCheckJsonFormatForLua").getString("result"));
        // Read without outCharset, the GBK bytes do not come back as the original text.
        LuaHost.call("syncUnBase64UngzipCheckJsonFormatForLua", json("content", gbk));
        assertNotEquals(text, event("syncUnBase64UngzipCheckJsonFormatForLua").getString("result"));
        // The first three are valid JSON.
        String[] checks = {text, " {\"a\":[1,-2.5e3,true,null,\"\\u00e9\"],\"b\":{}} ", "[]",
                "", "{name:1}", "{'a':1}", "[1,]", "{\"a\":1} x", "01", "\"\\x\""};
        // The rejected texts, in order, are: empty text, an unquoted key, single quotes, a
        // trailing comma, text after the value, a leading zero and an unknown escape. Each text
        // goes in through Dict, and the answer comes back in jsonValid/valid.
        for (int i = 0; i < checks.length; i++) {
            Dict.setString("jsonValid", "json_data", checks[i]);
            LuaHost.call("checkJsonValid", null);
            assertEquals(checks[i], i < 3 ? 1 : 0, Dict.getInt("jsonValid", "valid", -1));
        }
        // substringToLua keeps the first lua_str_len characters: abcdef with 3 gives abc.
        LuaHost.call("substringToLua", json("lua_str", "abcdef", "lua_str_len", 3));
        assertEquals("abc", Dict.getString("substringToLua", "substringToLua_result"));
    }

    @Test
    public void downloadFileAnswersLuaWhileTheDialogShowsProgress() throws Exception {
        byte[] body = new byte[100000];
        // A fixed seed gives the same 100000 random bytes on each run, so a corrupted save shows
        // up as a byte mismatch.
        new Random(1).nextBytes(body);
        server.files.put("/pkg.bin", body);
        Dict.setString("showDownloadFileDialog", "tips", "Loading");
        LuaHost.call("showDownloadFileDialog", null);
        File save = new File(files, "dl/pkg.bin");
        LuaHost.call("downloadFile", json("httpUrl", server.url("/pkg.bin"), "savePath", save.getPath(), "timeout", 5000));
        assertEquals(1, event("downloadFile").getInt("result"));
        assertArrayEquals(body, Files.readAllBytes(save.toPath()));
        // idle runs the main looper's pending work, so the dialog shows the last progress: the
        // tips text followed by the percentage.
        LuaHost.idle();
        TextView text = dialogText();
        assertEquals("Loading 100%", text.getText().toString());
        LuaHost.call("closeDownloadFileDialog", null);
        assertNull(game.progressDialog);
        // After the dialog is closed, a late progress broadcast of 5 must not touch the old
        // dialog's text, which stays at 100%.
        LocalBroadcastUtil.sendDownloadUpdateBroadcast(5);
        LuaHost.idle();
        assertEquals("Loading 100%", text.getText().toString());
    }

    @Test
    public void updateApkDownloadsInTheServiceThenInstalls() throws Exception {
        server.files.put("/new.apk", "apk".getBytes());
        File apk = new File(files, "update/new.apk");
        LuaHost.call("showDownloadFileDialog", null);
        LuaHost.call("updateAPK", json("download_path", server.url("/new.apk"), "save_path", apk.getPath()));
        // Robolectric only records started services. The test therefore builds DownloadService
        // from the recorded intent, whose start_type is 2, and runs its start command itself.
        Intent start = shadowOf(game).getNextStartedService();
        assertEquals(2, start.getIntExtra("start_type", 0));
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        JSONObject result = event("updateAPK");
        assertEquals(1, result.getInt("result"));
        assertEquals(1, result.getInt("install"));
        LuaHost.idle();
        // No tips were set in this test, so the text is a space followed by the percentage.
        assertEquals(" 100%", dialogText().getText().toString());
        Intent install = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Installing goes through a content URI of the app's fileprovider with the APK MIME type,
        // not through a plain file path.
        assertEquals(game.getPackageName() + ".fileprovider", install.getData().getAuthority());
        LuaHost.call("installAPK", json("apk_path", apk.getPath()));
        assertEquals(1, event("installAPK").getInt("result"));
    }

    @Test
    public void patchUpdateMergesVerifiesInstallsAndCopiesTheApk() throws Exception {
        String installed = game.getPackageResourcePath();
        byte[] old = Files.readAllBytes(new File(installed).toPath());
        // The new APK is the installed one with 64 zero bytes appended, and jbsdiff makes the
        // patch between them. MergeNewApk must rebuild update exactly from the installed APK and
        // the patch file.
        byte[] update = Arrays.copyOf(old, old.length + 64);
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(old, update, patch);
        File patchFile = new File(files, "p.patch");
        Files.write(patchFile.toPath(), patch.toByteArray());
        File newApk = new File(files, "merged/new.apk");
        Dict.setString("patchUpdate", "patchPath", patchFile.getPath());
        Dict.setString("patchUpdate", "newApkPath", newApk.getPath());
        LuaHost.call("MergeNewApk", null);
        assertEquals(1, event("MergeNewApk").getInt("result"));
        assertArrayEquals(update, Files.readAllBytes(newApk.toPath()));
        // The expected MD5 is given in upper case to check that VerifyMD5 compares the hex
        // ignoring case.
        LuaHost.call("VerifyMD5", json("path", newApk.getPath(), "md5", MD5Util.getFileMD5(newApk.getPath()).toUpperCase()));
        assertEquals(1, event("VerifyMD5").getInt("result"));
        LuaHost.call("PatchApkInstall", null);
        assertEquals(1, event("PatchApkInstall").getInt("result"));

        // The installed APK becomes a copy with a known zip comment; only the reset copy loses it.
        byte[] commented = Arrays.copyOf(old, old.length + 3);
        // The last two bytes of old are the zip comment length, which is zero because the reset
        // copy must equal old. They become 3, 0 (little-endian 3), and abc follows as the
        // three-byte comment.
        System.arraycopy(new byte[] {3, 0, 'a', 'b', 'c'}, 0, commented, old.length - 2, 5);
        File base = new File(files, "base.apk");
        Files.write(base.toPath(), commented);
        // Points the context's package info at base.apk through its mResDir field, so both comment
        // calls read the commented copy instead of the installed APK.
        ReflectionHelpers.setField(ReflectionHelpers.getField(game.getBaseContext(), "mPackageInfo"), "mResDir", base.getPath());
        LuaHost.call("getApkComments", null);
        assertEquals("abc", Dict.getString("apkInfo", "apkComments"));
        File copy = new File(files, "copy/base.apk");
        LuaHost.call("resetApkComments", json("destApkPath", copy.getPath()));
        // resetApkComments writes a copy without the comment to destApkPath and leaves base.apk as
        // it was.
        assertArrayEquals(old, Files.readAllBytes(copy.toPath()));
        assertArrayEquals(commented, Files.readAllBytes(base.toPath()));
    }

    @Test
    public void dumpAndLogFilesGoToTheUploadUrl() throws Exception {
        // An uncaught exception on a thread must leave exactly one dump file behind for the upload
        // to send.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        assertEquals(1, UploadDumpFile.getDumpDir().listFiles().length);
        LuaHost.call("uploadDumpFile", json("url", server.url("/dump")));
        JSONObject result = event("uploadDumpFile");
        assertEquals(1, result.getInt("result"));
        assertEquals(1, result.getInt("count"));
        assertTrue(server.posts.get(0).contains("boom"));
        // After a successful upload the dump folder is emptied; count gave the number of files
        // sent.
        assertEquals(0, UploadDumpFile.getDumpDir().listFiles().length);
        File log = new File(files, "game.log");
        Files.write(log.toPath(), "log line".getBytes());
        LuaHost.call("uploadLogFile", json("url", server.url("/log"), "path", log.getPath()));
        assertEquals(1, event("uploadLogFile").getInt("result"));
        // The log goes up as a form file part named after the log file, with its contents in the
        // body.
        assertTrue(server.posts.get(1).contains("filename=\"game.log\"") && server.posts.get(1).contains("log line"));
    }

    @Test
    public void publicCallsUnzipDownloadsListFilesAndCheckApps() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // A one-entry zip holding sound/win.mp3 is served as res.zip for the download-and-unzip
        // job.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("sound/win.mp3"));
            out.write(1);
        }
        server.files.put("/res.zip", zip.toByteArray());
        Bundle data = new Bundle();
        data.putString("httpUrl", server.url("/res.zip"));
        data.putString("savePath", files + "/res");
        // Code 1220 on the game handler starts the job with the bundle's httpUrl and savePath.
        Message msg = Message.obtain(Game.getGameHandler(), 1220);
        msg.setData(data);
        msg.sendToTarget();
        assertEquals(1, event(FileUnZip.EVENT).getInt("result"));
        // The downloaded archive is not kept in the save folder once it has been unpacked.
        assertFalse(new File(files, "res/res.zip").exists());
        JSONArray found = GameActivity.getAllFiles(files + "/res/sound", ".mp3");
        // getAllFiles lists the files with the given extension and names them without it; a
        // missing folder gives null rather than an empty array.
        assertEquals("win", found.getJSONObject(0).getString("name"));
        assertNull(GameActivity.getAllFiles(files + "/none", ".mp3"));
        msg = new Message();
        msg.getData().putString("data", json("package_name", game.getPackageName()));
        AppCheckHelper.getAppInfo(game, msg);
        // package_exist comes back as the strings true and false, not as JSON booleans.
        assertEquals("true", event("getInstalledAppInfo").getString("package_exist"));
        msg.getData().putString("data", json("apk_path", files + "/none.apk"));
        AppCheckHelper.getApkInfo(game, msg);
        assertEquals("false", event("getUninstallApkInfo").getString("package_exist"));
        msg.getData().putString("data", json("package_name", game.getPackageName()));
        AppCheckHelper.startNewApp(game, msg);
        Intent launched = shadowOf(game.getApplication()).getNextStartedActivity();
        // startNewApp with the test's own package name must start an activity whose component is
        // Game.
        assertEquals(Game.class.getName(), launched.getComponent().getClassName());
    }
}
