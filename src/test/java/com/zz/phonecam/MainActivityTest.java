package com.zz.phonecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.PhoneSession;

/** Each of the app's jobs, through MainActivity as launched on the stand-in phone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the blocking socket and HTTP work handed to drive, so the test thread stays free to run
     * the main looper; a cached pool gives each call its own thread.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    private ActivityController<MainActivity> app;

    @After
    public void tearDown() {
        // Null when a test has already torn the activity down itself, as the teardown test does.
        if (app != null) app.pause().stop().destroy();
        background.shutdownNow();
    }

    @Test
    public void startKeepsScreenOnShowsStatusAndStreamsCamera0() throws Exception {
        MainActivity a = start();
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Phone.run(1200, null);
        String[] lines = statusView(a).getText().toString().split("\n");
        // The four lines hold camera and encoding settings, zoom and focus, clients and frame
        // count, and the stream URL; 8.00x is camera 0's max digital zoom as Phone sets it, and
        // the URL must use the ip the API reports.
        assertEquals(4, lines.length);
        assertTrue(lines[0], lines[0].startsWith("PhoneCam[Camera2]  cam 0  3840x2160 (max)  "));
        assertTrue(lines[0], lines[0].endsWith("限速 1/s  Q92"));
        assertEquals("变焦 1.00x / 8.00x   对焦 continuous-video  焦距 0.00", lines[1]);
        assertTrue(lines[2], lines[2].startsWith("客户端 0  帧 "));
        assertEquals("http://" + api("/api/status").getString("ip") + ":8080/video", lines[3]);
    }

    @Test
    public void refusedPermissionToastsOpensNoCameraAndStillServes() throws Exception {
        // Without grantCamera, Phone leaves the app's permission request unanswered, so the test
        // reads it and answers it by hand.
        app = Phone.launch(MainActivity.class, false);
        ShadowActivity.PermissionsRequest asked = shadowOf(app.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        app.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("需要相机权限才能工作", ShadowToast.getTextOfLatestToast());
        // After 1.5 s the server must still answer with no camera open: empty cameraId and zero
        // frames.
        Phone.run(1500, null);
        JSONObject s = api("/api/status");
        assertEquals("", s.getString("cameraId"));
        assertEquals(0, s.getLong("frames"));
    }

    @Test
    public void videoStreamsNewestJpegOfTheSceneAndCountsViewers() throws Exception {
        start();
        // Closing the socket at the end of the block is seen by the server only when its next
        // frame write fails.
        try (Socket viewer = openVideo()) {
            // Camera 0's largest listed size, 3840x2160, is expected as the frame size after
            // launch.
            BufferedImage frame = ImageIO.read(new ByteArrayInputStream(nextJpeg(viewer.getInputStream())));
            assertEquals(3840, frame.getWidth());
            assertEquals(2160, frame.getHeight());
            assertColor(0xFF0000, frame.getRGB(100, 100));      // the scene's red band, top left
            assertColor(0x0000FF, frame.getRGB(3700, 100));     // blue, top right
            assertEquals(1, api("/api/status").getInt("clients"));
        }
        // The count falls back to 0 through stream's finally once a write to the closed socket
        // throws, so it is awaited rather than read at once.
        awaitStatus(s -> s.getInt("clients") == 0, 5000);
    }

    @Test
    public void statusAndCamerasListCamerasBatteryAndIp() throws Exception {
        start();
        JSONObject s = api("/api/status");
        assertEquals(s.getJSONArray("cameras").toString(), api("/api/cameras").getJSONArray("cameras").toString());
        JSONArray cams = s.getJSONArray("cameras");
        // The three cameras Phone.launch adds: "0" back, "1" front, "2" the logical multi-camera.
        assertEquals(3, cams.length());
        assertEquals("后置 #0 4.7mm 可手动对焦 最高3840x2160 [BC MANUAL_SENSOR]", cams.getJSONObject(0).getString("label"));
        assertEquals("front", cams.getJSONObject(1).getString("facing"));
        // Camera 1 lists only CONTROL_AF_MODE_OFF and has no minimum focus distance.
        assertFalse(cams.getJSONObject(1).getBoolean("hasAf"));
        assertTrue(cams.getJSONObject(2).getString("label").contains("(逻辑多摄/可能不可用) [BC LOGICAL_MULTI]"));
        JSONObject battery = s.getJSONObject("battery");
        // Phone's battery broadcast carries level 162 of scale 200, so 162 * 100 / 200 = 81
        // percent, and temperature 315 in tenths of a degree, so 31.5.
        assertEquals(81, battery.getInt("pct"));
        assertTrue(battery.getBoolean("charging"));
        assertEquals(31.5, battery.getDouble("tempC"), 0);
        assertFalse(s.getString("ip").isEmpty());
    }

    @Test
    public void switchOpensTheCameraAskedFor() throws Exception {
        start();
        JSONObject r = api("/api/switch?id=1");
        assertTrue(r.getBoolean("ok"));
        assertEquals("1", r.getString("cameraId"));
        // Camera 1's largest listed size is 1920x1080, so the reported width follows the switch.
        assertEquals(1920, api("/api/status").getInt("width"));
        // A switch with no id at all is refused.
        assertFalse(api("/api/switch").getBoolean("ok"));
        Phone.run(1500, null);                                    // past openCurrent's 2 s cooldown
        assertFalse(api("/api/switch?id=9").getBoolean("ok"));   // no such camera: its error is kept
        Phone.run(1500, null);
        assertTrue(api("/api/switch?id=1").getBoolean("ok"));
    }

    @Test
    public void switchToCameraWithoutFramesRollsBackTo0() throws Exception {
        start();
        // Camera "2" is put into Phone.STALLED at every launch, so it never delivers; the switch
        // is reported as failed and the app is expected to go back to "0".
        assertFalse(api("/api/switch?id=2").getBoolean("ok"));
        // Both the open camera and the wanted one must be "0"; the frame count seen then is kept.
        long frames = awaitStatus(s -> s.getString("cameraId").equals("0") && s.getString("wantId").equals("0"), 5000)
                .getLong("frames");
        // A rising count shows capture really resumed on camera 0, not just that the ids changed.
        awaitStatus(s -> s.getLong("frames") > frames, 5000);
    }

    @Test
    public void resReopensAtTheChosenSize() throws Exception {
        start();
        JSONObject r = api("/api/res?mode=1080");
        assertTrue(r.getBoolean("ok"));
        assertEquals(1920, r.getInt("width"));   // 16:9 is preferred over 1440x1080
        assertEquals(1080, r.getInt("height"));
        // An unknown mode is refused and leaves the size chosen before, as the status check shows.
        assertFalse(api("/api/res?mode=8k").getBoolean("ok"));
        assertEquals("1080", api("/api/status").getString("res"));
    }

    @Test
    public void fpsLimitsEncodingAndSetsJpegQuality() throws Exception {
        start();
        assertTrue(api("/api/res?mode=720").getBoolean("ok"));   // small frames: the limit, not the encoder, sets the rate
        // A limit of 100 is capped at 60.
        assertEquals(60.0, api("/api/fps?n=100").getDouble("fpsLimit"), 0);
        assertEquals(5.0, api("/api/fps?n=5").getDouble("fpsLimit"), 0);
        // A 5 fps limit is expected to bring JPEG quality down to 70; frames are counted from the
        // moment that setting shows.
        long before = awaitStatus(s -> s.getInt("jpegQ") == 70, 3000).getLong("frames");
        Phone.run(3000, null);
        long perSecond = (api("/api/status").getLong("frames") - before) / 3;
        // Integer division: 14 new frames in 3 s give 4 per second; the accepted range 2 to 5 lets
        // the rate fall short of the limit but never pass it.
        assertTrue("encoded " + perSecond + "/s", perSecond >= 2 && perSecond <= 5);
        api("/api/fps?n=2");
        // At 2 fps the quality is expected back at 92, the value the first status line shows after
        // launch.
        awaitStatus(s -> s.getInt("jpegQ") == 92, 3000);
        assertFalse(api("/api/fps").getBoolean("ok"));
    }

    @Test
    public void zoomIsClampedAndSentAsCropRegion() throws Exception {
        start();
        assertEquals(2.0, api("/api/zoom?x=2").getDouble("zoom"), 0);
        // A 2x zoom is the centered half of the 3840x2160 active array: left (3840 - 1920) / 2 =
        // 960, top (2160 - 1080) / 2 = 540, right 960 + 1920 = 2880, bottom 540 + 1080 = 1620.
        assertEquals(new Rect(960, 540, 2880, 1620), PhoneSession.lastRequest.get(CaptureRequest.SCALER_CROP_REGION));
        // 20x is clamped to camera 0's max digital zoom of 8, and 0.5x is raised to 1x, which
        // sends the whole array as crop region.
        assertEquals(8.0, api("/api/zoom?x=20").getDouble("zoom"), 0);
        assertEquals(1.0, api("/api/zoom?x=0.5").getDouble("zoom"), 0);
        assertEquals(new Rect(0, 0, 3840, 2160), PhoneSession.lastRequest.get(CaptureRequest.SCALER_CROP_REGION));
        assertFalse(api("/api/zoom").getBoolean("ok"));
    }

    @Test
    public void cropEncodesOnlyTheRegion() throws Exception {
        start();
        // Fractions of the full 3840-wide frame: x 0.25 gives px 960 and w 0.5 gives pw 1920, so
        // the encoded frame becomes 1920x1080.
        JSONObject crop = api("/api/crop?x=0.25&y=0.25&w=0.5&h=0.5").getJSONObject("crop");
        assertTrue(crop.getBoolean("active"));
        assertEquals(960, crop.getInt("px"));
        assertEquals(1920, crop.getInt("pw"));
        BufferedImage frame = null;
        try (Socket viewer = openVideo()) {
            // Up to five frames are read, since frames encoded before the crop took effect can
            // still arrive at full width.
            for (int i = 0; i < 5 && (frame == null || frame.getWidth() != 1920); i++) {
                frame = ImageIO.read(new ByteArrayInputStream(nextJpeg(viewer.getInputStream())));
            }
        }
        assertEquals(1080, frame.getHeight());
        // Pixel (960, 540) of the crop is (1920, 1080) of the whole frame, its center; (20, 20)
        // below is (980, 560).
        assertColor(0xFFFFFF, frame.getRGB(960, 540));   // the scene's white middle
        assertColor(0xFF0000, frame.getRGB(20, 20));     // red band, from x=960 of the whole frame
        // 0.333 of 3840 is 1278.72, and the app is expected to report 1278, an even offset.
        assertEquals(1278, api("/api/crop?x=0.333&y=0&w=0.5&h=1").getJSONObject("crop").getInt("px"));  // even
        // off=1 turns the crop off, so pw goes back to the full 3840.
        assertEquals(3840, api("/api/crop?off=1").getJSONObject("crop").getInt("pw"));
        // A crop with only x given is refused, and the crop, just turned off, stays inactive.
        JSONObject refused = api("/api/crop?x=0.1");
        assertFalse(refused.getBoolean("ok"));
        assertFalse(refused.getJSONObject("crop").getBoolean("active"));
    }

    @Test
    public void afModeReachesTheCamera() throws Exception {
        start();
        assertEquals("macro", api("/api/af?mode=macro").getString("afMode"));
        // The mode name given to the API must reach the capture request as the matching
        // CONTROL_AF_MODE constant.
        assertEquals(CaptureRequest.CONTROL_AF_MODE_MACRO, (int) PhoneSession.lastRequest.get(CaptureRequest.CONTROL_AF_MODE));
        api("/api/af?mode=edof");
        assertEquals(CaptureRequest.CONTROL_AF_MODE_EDOF, (int) PhoneSession.lastRequest.get(CaptureRequest.CONTROL_AF_MODE));
        assertFalse(api("/api/af").getBoolean("ok"));
    }

    @Test
    public void focusIsManualClampedAndRefusedOnFixedFocus() throws Exception {
        start();
        // A manual distance of 4 diopters turns AF off and is sent as LENS_FOCUS_DISTANCE.
        JSONObject r = api("/api/focus?d=4");
        assertTrue(r.getBoolean("ok"));
        assertEquals("off", r.getString("afMode"));
        assertEquals(4f, PhoneSession.lastRequest.get(CaptureRequest.LENS_FOCUS_DISTANCE), 0);
        assertEquals(CaptureRequest.CONTROL_AF_MODE_OFF, (int) PhoneSession.lastRequest.get(CaptureRequest.CONTROL_AF_MODE));
        // 50 is clamped to 10, camera 0's minimum focus distance as Phone sets it.
        assertEquals(10.0, api("/api/focus?d=50").getDouble("focusDiopter"), 0);
        // Without d the request is refused but still reports that limit.
        JSONObject none = api("/api/focus");
        assertFalse(none.getBoolean("ok"));
        assertEquals(10.0, none.getDouble("minFocusDiopter"), 0);
        // Camera 1 has no minimum focus distance, so manual focus is expected to be refused there.
        assertTrue(api("/api/switch?id=1").getBoolean("ok"));
        assertFalse(api("/api/focus?d=1").getBoolean("ok"));
    }

    @Test
    public void otherPathsAre404() throws Exception {
        // No frames are awaited, as 404s need no camera; /api/snapshot reaches onApi, which is
        // expected to give null, while /index.html is outside /api/ and never reaches it.
        app = Phone.launch(MainActivity.class, true);
        assertEquals(404, code("/api/snapshot"));
        assertEquals(404, code("/index.html"));
    }

    @Test
    public void stallWatchdogReopensThenFallsBackTo0() throws Exception {
        start();
        Phone.STALLED.add("0");           // the running session stops delivering for good
        // Camera 0 delivers nothing for 1.5 s and is then let go, so a reopen of it can deliver
        // again.
        Phone.run(1500, null);
        Phone.STALLED.remove("0");
        long stalled = api("/api/status").getLong("frames");
        // More than two new frames after the stall show the app reopened camera 0 by itself.
        long reopened = awaitStatus(s -> s.getLong("frames") > stalled + 2, 15000).getLong("frames");
        assertTrue(api("/api/switch?id=1").getBoolean("ok"));
        // Camera 1 now stalls for good, so the app is expected to fall back to wantId "0" and keep
        // counting frames there.
        Phone.STALLED.add("1");
        awaitStatus(s -> s.getString("wantId").equals("0") && s.getLong("frames") > reopened + 5, 30000);
    }

    @Test
    public void newLocalAddressRestartsTheServer() throws Exception {
        MainActivity a = start();
        // lastIp is private, so it is read and overwritten by reflection.
        Field lastIp = MainActivity.class.getDeclaredField("lastIp");
        lastIp.setAccessible(true);
        String ip = (String) lastIp.get(a);
        lastIp.set(a, "");                  // as if the phone had joined another network
        try (Socket viewer = openVideo()) {
            InputStream in = viewer.getInputStream();
            // The stream ends only when the server's stop closes every open connection, so reading
            // to -1 on a helper thread shows the server was restarted.
            assertEquals(-1, (int) drive(() -> {
                while (in.read() >= 0) { /* frames, until the restart ends the stream */ }
                return -1;
            }, 5000));
        }
        // After the restart the app holds its current address again, and the camera stays open.
        assertEquals(ip, lastIp.get(a));
        assertEquals("0", api("/api/status").getString("cameraId"));
    }

    @Test
    public void tapOnPreviewCyclesCameras() throws Exception {
        MainActivity a = start();
        // The preview SurfaceView is child 0 of the layout whose child 1 is the status text.
        SurfaceView preview = (SurfaceView) ((ViewGroup) statusView(a).getParent()).getChildAt(0);
        preview.performClick();
        assertEquals("切换到摄像头 1", ShadowToast.getTextOfLatestToast());
        long frames = api("/api/status").getLong("frames");
        // The switch to "1" is confirmed by new frames, not just by the toast.
        assertEquals("1", awaitStatus(s -> s.getLong("frames") > frames + 2, 5000).getString("cameraId"));
        preview.performClick();           // "2" delivers nothing: back on "0" after the wait
        assertEquals("切换到摄像头 2", ShadowToast.getTextOfLatestToast());
        awaitStatus(s -> s.getString("cameraId").equals("0"), 5000);
    }

    @Test
    public void surfaceAndActivityTeardownCloseCameraAndServer() throws Exception {
        MainActivity a = start();
        View preview = ((ViewGroup) statusView(a).getParent()).getChildAt(0);
        ((ViewGroup) preview.getParent()).removeView(preview);
        // Removing the preview is expected to close the camera at once.
        assertEquals("", api("/api/status").getString("cameraId"));
        app.pause().stop().destroy();
        app = null;
        // Binding port 8080 succeeds only if the server released it on destroy; otherwise it
        // throws and the test fails.
        new ServerSocket(8080).close();
        Phone.run(500, null);
        // After half a second no thread named phonecam-c2 may remain.
        for (Thread t : Thread.getAllStackTraces().keySet()) assertFalse(t.getName().equals("phonecam-c2"));
    }

    // ---------------------------------------------------------------- helpers

    private interface Check { boolean test(JSONObject status) throws Exception; }

    /** Launches with the camera allowed and waits for three frames, past openCurrent's 2 s cooldown. */
    private MainActivity start() throws Exception {
        app = Phone.launch(MainActivity.class, true);
        awaitStatus(s -> s.getLong("frames") >= 3, 15000);
        return app.get();
    }

    private static TextView statusView(MainActivity a) {
        // The first child of android.R.id.content is the app's root layout; its child 1 is the
        // status TextView.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) root.getChildAt(1);
    }

    /** Runs c on another thread while the UI thread keeps running. */
    private <T> T drive(Callable<T> c, long ms) throws Exception {
        Future<T> f = background.submit(c);
        // Phone.run returns true as soon as f is done, and a timeout fails the test; f.get
        // rethrows any failure of c, assertions included, wrapped in ExecutionException.
        if (!Phone.run(ms, f::isDone)) fail("no answer in " + ms + " ms");
        return f.get();
    }

    private int code(String path) throws Exception {
        // Only the response code is read, so 404 bodies need not be JSON.
        return drive(() -> ((HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection()).getResponseCode(), 15000);
    }

    private JSONObject api(String path) throws Exception {
        return new JSONObject(drive(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
            // Every 200 answer from MjpegServer.respond carries this exact type; a 404 makes
            // getInputStream throw instead.
            assertEquals("application/json; charset=utf-8", c.getContentType());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }, 15000));
    }

    private JSONObject awaitStatus(Check check, long ms) throws Exception {
        // The first status is checked before any wait, so a state that already matches returns at
        // once; on timeout the failure message shows the last status.
        long end = System.currentTimeMillis() + ms;
        JSONObject s = api("/api/status");
        while (!check.test(s)) {
            if (System.currentTimeMillis() > end) fail("status never matched: " + s);
            // The looper runs 200 ms between polls, so the app keeps progressing while the test
            // waits.
            Phone.run(200, null);
            s = api("/api/status");
        }
        return s;
    }

    private Socket openVideo() throws Exception {
        Socket s = new Socket("127.0.0.1", 8080);
        // A bare request line and blank line are enough, as MjpegServer reads headers only to skip
        // them.
        s.getOutputStream().write("GET /video HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        String head = drive(() -> readHead(s.getInputStream()), 5000);
        assertTrue(head, head.contains("Content-Type: multipart/x-mixed-replace; boundary="));
        return s;
    }

    private byte[] nextJpeg(InputStream in) throws Exception {
        return drive(() -> {
            String head = readHead(in);
            int at = head.indexOf("Content-Length: ");
            assertTrue(head, head.contains("Content-Type: image/jpeg") && at >= 0);
            // 16 is the length of "Content-Length: "; the digits run to the next CRLF.
            int n = Integer.parseInt(head.substring(at + 16).split("\r\n")[0].trim());
            // readNBytes blocks until all n bytes arrive or the stream ends, so the whole JPEG is
            // in hand.
            return in.readNBytes(n);
        }, 10000);
    }

    /** Reads up to and including the next blank line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reading one byte at a time consumes nothing past the head, so the JPEG that follows
        // stays in the stream.
        for (int c; (c = in.read()) >= 0; ) {
            b.write(c);
            String s = b.toString(StandardCharsets.ISO_8859_1);
            // Whitespace alone never counts as a head; the "\r\n" the server writes after each
            // JPEG simply becomes the start of the next head.
            if (s.endsWith("\r\n\r\n") && s.trim().length() > 0) return s;
        }
        throw new IOException("stream ended");
    }

    private static void assertColor(int rgb, int actual) {
        // Checks the blue, green and red bytes (shifts 0, 8, 16), each within 40 of the expected
        // value, since JPEG is lossy; the message shows the actual pixel in hex.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(actual), (rgb >> shift) & 255, (actual >> shift) & 255, 40);
        }
    }
}
