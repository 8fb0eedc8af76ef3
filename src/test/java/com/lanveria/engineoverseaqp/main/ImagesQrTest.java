/*
 * Drives the image and QR calls the way Lua does, through LuaHost.call, and reads each answer as
 * the JSON data of the last Sys event with the expected name. A local HTTP server records every
 * upload body so the multipart fields and the PNG bytes can be checked. Picker, camera and crop
 * screens are never really run: the test takes the intent started for result, writes a picture
 * where that intent asks, and feeds a result back with receiveResult. QR codes are checked in both
 * directions with ZXing, encoding a scene for the scan screen and decoding a created PNG.
 */
package com.lanveria.engineoverseaqp.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.lanveria.app.core.HandlerManager;
import com.lanveria.customerservice.ImageGallery;
import com.lanveria.engine.made.Sys;
import com.lanveria.entity.QRUtil.QRScanActivity;
import com.lanveria.entity.QRUtil.ScanCamera;
import com.lanveria.util.ImageTools;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesQrTest {
    private Game game;
    /**
     * Runs only for one test: setUp starts it on a free port and tearDown stops it.
     */
    private HttpServer server;
    private String url;
    /**
     * Each request body in arrival order, so index 0 is the first upload of a test and index 1 the
     * second. This includes requests the server answered with 500.
     */
    private final List<String> uploads = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        game = LuaHost.launch();
        // Port 0 lets the system choose a free port, which is read back into url once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            uploads.add(new String(in.readAllBytes(), "ISO-8859-1"));
            // A request to /fail is answered with 500 but the same body, so a test can check how
            // the app handles a failed upload.
            boolean fail = exchange.getRequestURI().getPath().equals("/fail");
            byte[] answer = "{\"ok\":1}".getBytes();
            exchange.sendResponseHeaders(fail ? 500 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // ScanCamera's scene is static and would carry into the next test, so it is cleared here.
        ScanCamera.setScene(null);
    }

    /**
     * Waits up to ten seconds, idling the Lua thread and main looper every 20 ms, for the named
     * event, because uploads and saves finish on worker threads. A test that expects a second
     * event under the same name must call Sys.clear first, or the earlier event satisfies the
     * wait.
     */
    private JSONObject event(final String name) throws Exception {
        assertTrue("no " + name, LuaHost.waitFor(() -> Sys.lastEvent(name) != null));
        return new JSONObject(Sys.lastEvent(name).data);
    }

    /**
     * Saves a solid red PNG of w by h into the cache dir under name. The content is PNG whatever
     * extension the name has, and an existing file is overwritten.
     */
    private File picture(String name, int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(game.getCacheDir(), name);
        assertTrue(ImageTools.savePng(bitmap, file));
        return file;
    }

    /**
     * Writes a blank PNG to the uri that the app put into a camera or crop intent as EXTRA_OUTPUT,
     * the way the started screen would.
     */
    private void writePicture(Uri uri, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        OutputStream out = game.getContentResolver().openOutputStream(uri);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Clicks an item of the latest choice dialog and returns the activity it started for result.
     * In these tests item 0 starts the camera with code 4097 and item 1 starts ACTION_PICK with
     * code 4098.
     */
    private ShadowActivity.IntentForResult chooseFromDialog(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(item);
        LuaHost.idle();
        return shadowOf(game).getNextStartedActivityForResult();
    }

    @Test
    public void headImageFromGalleryIsCroppedUploadedAndAnsweredUnderTheRenamedEvent() throws Exception {
        // The upLoadFileCallBack value becomes HandlerManager.kUploadHeadImage, so the answer
        // arrives under onHeadDone. LuaHost.launch sets the name back to UploadHeadImage for each
        // test.
        LuaHost.call("UploadHeadImage", "{\"url\":\"" + url + "/head\",\"upLoadFileCallBack\":\"onHeadDone\","
                + "\"width\":64,\"height\":64,\"uid\":\"77\"}");
        assertEquals("onHeadDone", HandlerManager.kUploadHeadImage);
        ShadowActivity.IntentForResult pick = chooseFromDialog(1);
        assertEquals(4098, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("gallery.png", 300, 200))));
        JSONObject answer = event("onHeadDone");
        assertEquals(1, answer.getInt("flag"));
        assertEquals("{\"ok\":1}", answer.getString("response"));
        // The 300x200 gallery picture comes back cropped and scaled to the requested 64x64.
        Bitmap head = BitmapFactory.decodeFile(answer.getString("imagePath"));
        assertEquals(64, head.getWidth());
        assertEquals(64, head.getHeight());
        String body = uploads.get(0);
        // The uid from the call's JSON is sent as its own multipart form field.
        assertTrue(body.contains("name=\"uid\"\r\n\r\n77\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"head_") && body.contains("\u0089PNG"));
        // The callback name stays out of the upload, even though the other JSON fields are sent.
        assertTrue(!body.contains("upLoadFileCallBack"));
    }

    @Test
    public void questionImageFromCameraGoesThroughTheCropScreen() throws Exception {
        ComponentName crop = new ComponentName("com.example.gallery", "com.example.gallery.Crop");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(crop);
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(crop, filter);
        LuaHost.call("UploadQuestionImage", "{\"url\":\"" + url + "/question\",\"width\":320,\"height\":320}");
        ShadowActivity.IntentForResult camera = chooseFromDialog(0);
        assertEquals(4097, camera.requestCode);
        // The camera result carries no data, so the picture has to be found at the EXTRA_OUTPUT
        // uri. A 640x480 image is written there.
        writePicture((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 640, 480);
        shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
        LuaHost.idle();
        ShadowActivity.IntentForResult cropping = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(69, cropping.requestCode);
        // The crop intent asks for an output width equal to the requested width of 320.
        assertEquals(320, cropping.intent.getIntExtra("outputX", 0));
        writePicture((Uri) cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), 320, 320);
        shadowOf(game).receiveResult(cropping.intent, Activity.RESULT_OK, new Intent());
        JSONObject answer = event("UploadQuestionImage");
        assertEquals(1, answer.getInt("flag"));
        assertTrue(uploads.get(0).contains("filename=\"question_"));

        // A crop small enough for the binder comes back as the bitmap itself (4099).
        LuaHost.call("UploadHeadImage", "{\"url\":\"" + url + "/head\",\"width\":64,\"height\":64}");
        // The gallery pick is a 90x90 picture.
        shadowOf(game).receiveResult(chooseFromDialog(1).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("small.png", 90, 90))));
        LuaHost.idle();
        cropping = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(4099, cropping.requestCode);
        shadowOf(game).receiveResult(cropping.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
        answer = event("UploadHeadImage");
        assertEquals(1, answer.getInt("flag"));
        assertEquals(64, BitmapFactory.decodeFile(answer.getString("imagePath")).getWidth());
    }

    @Test
    public void chosenFeedbackImageIsScaledThenUploadedWithTheJsonFields() throws Exception {
        // With a maxSize of 100, a 300x200 picture keeps its aspect ratio: 200*100/300 is 66.67,
        // which is kept as 66, so the height is rounded down.
        LuaHost.call("chooseImage", "{\"maxSize\":100}");
        ShadowActivity.IntentForResult pick = chooseFromDialog(1);
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("big.png", 300, 200))));
        JSONObject chosen = event("chooseImage");
        assertEquals(1, chosen.getInt("flag"));
        Bitmap kept = BitmapFactory.decodeFile(chosen.getString("imagePath"));
        assertEquals(100, kept.getWidth());
        assertEquals(66, kept.getHeight());

        // The /fail path answers 500, which is reported as flag 0.
        LuaHost.call("uploadFeedbackImage", "{\"url\":\"" + url + "/fail\",\"text\":\"hi\"}");
        assertEquals(0, event("uploadFeedbackImage").getInt("flag"));
        // Clears the failed answer so that the next wait sees only the answer to the second
        // upload.
        Sys.clear();
        LuaHost.call("uploadFeedbackImage", "{\"url\":\"" + url + "/feedback\",\"text\":\"hi\"}");
        JSONObject answer = event("uploadFeedbackImage");
        assertEquals(1, answer.getInt("flag"));
        // The upload sends the image kept by chooseImage, and the answer reports that same path.
        assertEquals(chosen.getString("imagePath"), answer.getString("imagePath"));
        // Index 1, because the failed request to /fail was also recorded, as index 0.
        assertTrue(uploads.get(1).contains("name=\"text\"\r\n\r\nhi\r\n"));
    }

    @Test
    public void photoAlbumSaveAndScreenShotReachLuaThrough1278() throws Exception {
        File source = picture("saved.jpg", 30, 20);
        LuaHost.call("saveImageToPhotoAlbum", "{\"imagePath\":\"" + source + "\"}");
        JSONObject saved = event("saveImageToPhotoAlbumCallBack");
        assertEquals(1, saved.getInt("isSuccess"));
        // The source is named saved.jpg but is saved as saved.png in DCIM/Camera, at its own width
        // of 30.
        assertEquals("saved.png", saved.getString("photoName"));
        assertTrue(saved.getString("imagePath").endsWith("/DCIM/Camera/saved.png"));
        assertEquals(30, BitmapFactory.decodeFile(saved.getString("imagePath")).getWidth());

        Sys.clear();
        LuaHost.call("takeScreenShotAndSaveToLocal", "{\"title\":\"shot.png\",\"x\":10,\"y\":5,\"width\":50,\"height\":40}");
        // The flag is read without waiting, so it must already have been sent when call returns
        // after idling. The photo-album event may come later and is waited for.
        assertEquals(1, new JSONObject(Sys.lastEvent("takeScreenShotAndSaveToLocal").data).getInt("flag"));
        JSONObject shot = event("saveImageToPhotoAlbumCallBack");
        assertEquals(1, shot.getInt("isSuccess"));
        Bitmap bitmap = BitmapFactory.decodeFile(shot.getString("imagePath"));
        assertEquals(50, bitmap.getWidth());
        // The saved screenshot has the requested 50x40 size, whatever x and y offset was given.
        assertEquals(40, bitmap.getHeight());
    }

    @Test
    public void createdQrPngDecodesBackToItsText() throws Exception {
        // The ampersand, the equals signs and the non-ASCII letter must all survive being encoded
        // into the QR PNG and decoded back.
        String text = "https://example.test/pay?id=42&name=Zoë";
        LuaHost.call("createQR", "{\"content\":\"" + text + "\",\"size\":200}");
        JSONObject answer = event("onCreateQRCallBack");
        assertEquals(1, answer.getInt("flag"));
        Bitmap png = BitmapFactory.decodeFile(answer.getString("path"));
        int[] pixels = new int[png.getWidth() * png.getHeight()];
        png.getPixels(pixels, 0, png.getWidth(), 0, 0, png.getWidth(), png.getHeight());
        // Copies the PNG's pixels into a ZXing luminance source and decodes it with the plain QR
        // reader.
        RGBLuminanceSource source = new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels);
        assertEquals(text, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
    }

    @Test
    public void scanScreenResultReachesLuaThrough1271() throws Exception {
        // scanQR needs no JSON, so nothing is set under scanQR_parm before the call.
        LuaHost.call("scanQR", null);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(4102, started.requestCode);
        BitMatrix matrix = new QRCodeWriter().encode("table 12", BarcodeFormat.QR_CODE, 240, 240);
        Bitmap scene = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // Draws the 240x240 matrix one pixel per cell, black for a set cell and white otherwise,
        // as the scene for the scan screen.
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                scene.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        QRScanActivity scan = Robolectric.buildActivity(QRScanActivity.class, started.intent).setup().get();
        // With no scene set, 300 ms of clock passes and the scan screen stays open.
        LuaHost.idleFor(300);
        assertTrue(!scan.isFinishing());
        ScanCamera.setScene(scene);
        // Once the scene is set, the screen finishes within 300 ms with RESULT_OK.
        LuaHost.idleFor(300);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // The scan screen's result intent is handed back to Game as the answer to request 4102,
        // which is what makes the text reach Lua.
        shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        JSONObject answer = event("onScanQRCallBack");
        assertEquals(1, answer.getInt("flag"));
        assertEquals("table 12", answer.getString("result"));
    }

    @Test
    public void imPicksReachLuaAsTheChatsPicture() throws Exception {
        // savePath is static, so it is set before the chat's pick is answered. The picked picture
        // is expected to be copied there.
        ImageGallery.savePath = new File(game.getCacheDir(), "chat/pick.png").getPath();
        // Request 100 is an ACTION_PICK started directly on Game rather than through a Lua call.
        // The answer reports the copy's path and its width of 40.
        game.startActivityForResult(new Intent(Intent.ACTION_PICK), 100);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture("im.png", 40, 30))));
        JSONObject answer = event("kImSdkResultCallBack");
        assertEquals(1, answer.getInt("flag"));
        assertEquals(ImageGallery.savePath, answer.getString("path"));
        assertEquals(40, answer.getInt("width"));
        assertTrue(new File(ImageGallery.savePath).isFile());
        // 101: the chat's camera wrote its picture at savePath.
        picture("chat/pick.png", 20, 10);
        Sys.clear();
        game.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 101);
        // A camera result with null data still answers from the file at savePath.
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(20, event("kImSdkResultCallBack").getInt("width"));
    }
}
