/*
 * Checks DownloadRunnable against a LocalServer on the loopback address, and checks several
 * Lua-called file jobs through LuaHost. Each test gets a new server that serves a 50000-byte body
 * under /f.bin, plus its own temp directory. download runs the runnable and returns a Recorder
 * that holds every callback. The tests then compare three things: the Range headers the server
 * logged, the bytes on disk, and the exact sequence of results and progress values.
 */
package com.lanveria.app.file;

import com.lanveria.downloader.util.DownloadRunnable;
import com.lanveria.engine.made.Dict;
import com.lanveria.engineoverseaqp.main.LuaHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.*;

/** The rules the file jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class FilesRulesTest {
    private LocalServer server;
    private File dir;
    /**
     * Filled from a fixed seed in setUp, so every run serves the same bytes. Its length, 50000, is
     * the base for the range and percentage numbers the tests expect.
     */
    private final byte[] body = new byte[50000];

    /** Records what DownloadRunnable reports. */
    static class Recorder implements DownloadRunnable.IDownloadResponse {
        /**
         * Holds every progress value in call order. The resume test checks that these never
         * decrease and that the last one is 100.
         */
        final List<Integer> progress = new ArrayList<>();
        /**
         * Holds every result code in call order. Each test expects exactly one entry, so a doubled
         * or missing result fails the assert.
         */
        final List<Integer> results = new ArrayList<>();

        public void onDownloadResult(String url, int result) {
            results.add(result);
        }

        public void onDownloadProgress(String url, int p) {
            progress.add(p);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        new Random(2).nextBytes(body);
        server.files.put("/f.bin", body);
        dir = Files.createTempDirectory("files").toFile();
    }

    @After
    public void tearDown() {
        server.stop();
        // The cancel flag is static, so it must be reset here. Otherwise the cancel test would
        // leave downloads in later tests cancelled.
        DownloadRunnable.setCancel(false);
        FileUtil.deleteDirectory(dir);
    }

    private Recorder download(String path, File save) {
        Recorder rec = new Recorder();
        // run() executes on the calling thread, so every callback has been recorded by the time
        // the Recorder is returned.
        new DownloadRunnable(server.url(path), save.getPath(), 5000, 0, rec).run();
        return rec;
    }

    @Test
    public void resumeAsksForTheRestAndProgressEndsAt100() throws Exception {
        File save = new File(dir, "f.bin");
        // A 20000-byte prefix on disk should make the runnable ask for bytes=20000-. Its first
        // progress report should then be at least 20000 / 50000 = 40 percent.
        Files.write(save.toPath(), Arrays.copyOf(body, 20000));
        Recorder rec = download("/f.bin", save);
        assertEquals(Arrays.asList("bytes=20000-"), server.ranges);
        assertArrayEquals(body, Files.readAllBytes(save.toPath()));
        assertEquals(Arrays.asList(DownloadRunnable.IDownloadResponse.RESULT_SUCCESS), rec.results);
        assertTrue(rec.progress.get(0) >= 40);
        assertEquals(100, (int) rec.progress.get(rec.progress.size() - 1));
        for (int i = 1; i < rec.progress.size(); i++) {
            assertTrue(rec.progress.get(i) >= rec.progress.get(i - 1));
        }
    }

    @Test
    public void serverIgnoringRangeRewritesTheFileFromTheStart() throws Exception {
        server.files.put("/norange.bin", body);
        File save = new File(dir, "n.bin");
        // The stale file is 60000 bytes, longer than the body. The path starts with /no, so the
        // server drops the Range and answers 200. The test therefore shows the file ends up
        // exactly the 50000 served bytes, not the new data written over an old tail.
        Files.write(save.toPath(), new byte[60000]);
        Recorder rec = download("/norange.bin", save);
        assertArrayEquals(body, Files.readAllBytes(save.toPath()));
        assertEquals(Arrays.asList(DownloadRunnable.IDownloadResponse.RESULT_SUCCESS), rec.results);
    }

    @Test
    public void bodyWithoutLengthEndsAsSuccess() throws Exception {
        // /nolength replies are sent with length 0, which HttpServer sends chunked with no
        // Content-Length. The runnable has to read to the end of the stream and still report
        // success.
        server.files.put("/nolength.bin", body);
        File save = new File(dir, "l.bin");
        Recorder rec = download("/nolength.bin", save);
        assertArrayEquals(body, Files.readAllBytes(save.toPath()));
        assertEquals(Arrays.asList(DownloadRunnable.IDownloadResponse.RESULT_SUCCESS), rec.results);
    }

    @Test
    public void completeFileGets416AndCountsAsDone() throws Exception {
        File save = new File(dir, "f.bin");
        // With all 50000 bytes present, the request is bytes=50000- and the server answers 416.
        // The runnable must count that as done: a single progress of 100, success, and the file
        // left at its size.
        Files.write(save.toPath(), body);
        Recorder rec = download("/f.bin", save);
        assertEquals(Arrays.asList("bytes=50000-"), server.ranges);
        assertEquals(Arrays.asList(100), rec.progress);
        assertEquals(Arrays.asList(DownloadRunnable.IDownloadResponse.RESULT_SUCCESS), rec.results);
        assertEquals(body.length, save.length());
    }

    @Test
    public void missingFileFailsAndCancelStopsWithOneResultEach() {
        // An unserved path gets a 404, which should give no progress and a single failure result.
        Recorder rec = download("/none.bin", new File(dir, "none.bin"));
        assertTrue(rec.progress.isEmpty());
        assertEquals(Arrays.asList(DownloadRunnable.IDownloadResponse.RESULT_FAILED), rec.results);
        // With the static cancel flag set before run(), the download ends with one cancel result
        // and writes no bytes.
        DownloadRunnable.setCancel(true);
        File save = new File(dir, "c.bin");
        rec = download("/f.bin", save);
        assertEquals(Arrays.asList(DownloadRunnable.IDownloadResponse.RESULT_CANCEL), rec.results);
        assertEquals(0, save.length());
    }

    @Test
    public void directoryAndFileFlagsAreZeroForWhatIsNotThere() throws Exception {
        LuaHost.launch();
        // The JSON object is empty, so there is no path, and the reported flag is 0.
        LuaHost.call("createDirectory", "{}");
        assertEquals(0, FilesJobsTest.event("createDirectory").getInt("flag"));
        // A path that does not exist also gives flag 0.
        LuaHost.call("clearDirectory", new JSONObject().put("path", new File(dir, "none").getPath()).toString());
        assertEquals(0, FilesJobsTest.event("clearDirectory").getInt("flag"));
        // This job takes a bare path rather than JSON. Its answer is read from Dict under
        // LuaEventCall instead of from an event. The default of -1 separates "no entry" from a
        // written 0.
        LuaHost.call("isCanWriteFile", new File(dir, "none").getPath());
        assertEquals(0, Dict.getInt("LuaEventCall", "isCanWriteFile", -1));
    }

    @Test
    public void md5MismatchOrMissingFileAnswersZero() throws Exception {
        LuaHost.launch();
        File file = new File(dir, "f.bin");
        Files.write(file.toPath(), body);
        // The expected digest given here does not match the body. So result is 0, while the
        // reported md5 is still a 32-character hex digest of the file.
        LuaHost.call("VerifyMD5", new JSONObject().put("path", file.getPath()).put("md5", "00112233445566778899aabbccddeeff").toString());
        JSONObject result = FilesJobsTest.event("VerifyMD5");
        assertEquals(0, result.getInt("result"));
        assertEquals(32, result.getString("md5").length());
        // A missing file gives result 0 and an empty md5 string.
        LuaHost.call("VerifyMD5", new JSONObject().put("path", dir + "/none").put("md5", "").toString());
        result = FilesJobsTest.event("VerifyMD5");
        assertEquals(0, result.getInt("result"));
        assertEquals("", result.getString("md5"));
    }
}
