/*
 * Wraps one Camera2 device that streams YUV_420_888 frames into an ImageReader and turns the
 * newest frame into a JPEG kept in latestJpeg for callers to poll, at a rate set by an fps limit.
 * list() enumerates cameras for selection. open() picks an output size from resMode and clamps
 * zoom and focus to the chosen camera. It then opens the device and session asynchronously on a
 * private handler thread and reports back through StateListener. Control setters store volatile
 * values and call rebuildRequest, which reissues the repeating request; before the session exists
 * they only store. Crop fractions decide which pixel region of each frame is encoded.
 */
package com.zz.phonecam;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/** Enumerate and open one Camera2 ID with AF + digital zoom + ImageReader (JPEG output). */
public class Camera2Source {

    private static final String TAG = "PhoneCam";

    // --- listener ---------------------------------------------------------
    public interface StateListener {
        /**
         * Called on the camera handler thread once a capture session is configured, with the
         * chosen frame size and the clamped maximum digital zoom.
         */
        void onOpened(String camId, int w, int h, float maxZoom);
        /**
         * Fired by every close(), including when nothing was open and when a failed session setup
         * closes the camera.
         */
        void onClosed();
        /**
         * Receives the camera id and a short text reason for device errors and session setup
         * failures.
         */
        void onError(String camId, String err);
    }

    private final Context ctx;
    private StateListener listener;
    public void setStateListener(StateListener l) { this.listener = l; }

    // --- camera state -----------------------------------------------------
    private CameraManager manager;
    /**
     * Device, session and reader are set on the handler thread and torn down by close(); readers
     * of device and session copy them to a local first.
     */
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    private Handler handler;
    private HandlerThread thread;
    /**
     * Characteristics of the camera last passed to open(); minFocusDiopter() and zoomRect() read
     * it and return fallbacks while it is null.
     */
    private CameraCharacteristics chars;

    /**
     * Size chosen by open() for the ImageReader; volatile so other threads calling width() and
     * height() see current values.
     */
    private volatile int frameW = 0, frameH = 0;
    private volatile long framesTotal = 0;

    // control state
    private volatile float zoom = 1.0f;
    /**
     * Never below 1; taken from the camera's advertised maximum digital zoom, and zoom is kept
     * within [1, maxZoom].
     */
    private volatile float maxZoom = 1.0f;
    /**
     * Text key mapped by afModeToCode; any unrecognised value ends up as continuous video
     * autofocus in the request.
     */
    private volatile String afMode = "continuous-video";
    /**
     * Lens focus distance in diopters, sent only while the autofocus mode is off; kept within [0,
     * minFocusDiopter()].
     */
    private volatile float focusDiopter = 0f;
    /**
     * Read only by open(), so a change takes effect on the next open.
     */
    private volatile String resMode = RES_MAX;

    // frame limiter and JPEG quality
    private volatile float fpsLimit = 1.0f;          // <=0 = unlimited
    /**
     * Elapsed-realtime timestamp of the last frame accepted for encoding; zero lets the next frame
     * pass the limiter at once.
     */
    private volatile long lastAcceptMs = 0;
    /**
     * Quality used by the last encode; onFrame recomputes it from the fps limit, so it is a report
     * rather than a setting.
     */
    private volatile int  jpegQ = 92;
    /**
     * Callers can detect that a new session replaced the old one by comparing this counter between
     * polls.
     */
    private volatile int openedGen = 0;             // bumps each time a capture session is configured
    // Crop window as fractions of the full frame.
    private volatile float cropX = 0f, cropY = 0f, cropW = 1f, cropH = 1f;
    /**
     * Pixel rectangle of the frame most recently encoded, as opposed to outX..outH, which
     * recompute it from the current fractions.
     */
    private volatile int cropPxX = 0, cropPxY = 0, cropPxW = 0, cropPxH = 0;

    /**
     * Whole JPEG array replaced on every encoded frame and cleared by close(); callers receive the
     * array itself.
     */
    private volatile byte[] latestJpeg;

    // --- resolution modes -------------------------------------------------
    public static final String RES_MAX = "max";
    public static final String RES_4K  = "4k";
    public static final String RES_1080 = "1080";
    public static final String RES_720 = "720";
    /**
     * Exact, case-sensitive match against the four mode constants; null is rejected.
     */
    public static boolean isValidResMode(String m) {
        return RES_MAX.equals(m) || RES_4K.equals(m) || RES_1080.equals(m) || RES_720.equals(m);
    }

    public Camera2Source(Context ctx) { this.ctx = ctx; }

    // --- accessors --------------------------------------------------------
    public byte[] latestJpeg() { return latestJpeg; }
    public int width() { return frameW; }
    public int height() { return frameH; }
    public long frames() { return framesTotal; }
    public float zoom() { return zoom; }
    public float maxZoom() { return maxZoom; }
    public String afMode() { return afMode; }
    public float focusDiopter() { return focusDiopter; }
    /**
     * Returns 0 when no camera has been opened or the lens reports no minimum focus distance,
     * which the focus code treats as fixed focus.
     */
    public float minFocusDiopter() {
        CameraCharacteristics c = chars;
        Float f = c == null ? null : c.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
        return f == null ? 0f : f;
    }
    /**
     * Null until the device callback delivers an open device, and again after close(), a
     * disconnect or a device error.
     */
    public String cameraId() {
        CameraDevice d = device;
        return d == null ? null : d.getId();
    }
    public String resMode() { return resMode; }
    /**
     * Invalid modes are ignored, leaving the previous mode in place.
     */
    public void setResMode(String m) { if (isValidResMode(m)) resMode = m; }
    public float fpsLimit() { return fpsLimit; }
    public int jpegQ() { return jpegQ; }
    /** fps limit for JPEG output. <=0 = unlimited. */
    public void setFpsLimit(float fps) {
        // Clamps to [0, 60]; 0 disables limiting. Resetting lastAcceptMs lets the next frame
        // encode without waiting out the old interval.
        if (fps < 0) fps = 0;
        if (fps > 60) fps = 60;
        fpsLimit = fps;
        lastAcceptMs = 0;
    }
    public int openedGen() { return openedGen; }
    public float cropX() { return cropX; }
    public float cropY() { return cropY; }
    public float cropW() { return cropW; }
    public float cropH() { return cropH; }
    /** Pixel region encoded from the current frame size.  All units = source frame px. */
    public int outX() { return cropRect(frameW, frameH).left; }
    public int outY() { return cropRect(frameW, frameH).top; }
    public int outW() { return cropRect(frameW, frameH).width(); }
    public int outH() { return cropRect(frameW, frameH).height(); }
    /**
     * True when any fraction differs from the full-frame window (0,0,1,1).
     */
    public boolean cropActive() {
        // active if any window value differs from full-frame.
        return !(cropX <= 0f && cropY <= 0f && cropW >= 1f && cropH >= 1f);
    }
    // Pixel region used for the last encoded frame.
    public int cropPxX() { return cropPxX; }
    public int cropPxY() { return cropPxY; }
    public int cropPxW() { return cropPxW; }
    public int cropPxH() { return cropPxH; }

    /**
     * Set a crop window as fractions of the full frame. All values in [0..1].
     * Clamp keeps x2 = x+w within [0..1] and y2 = y+h within [0..1].
     */
    public synchronized void setCrop(float x, float y, float w, float h) {
        // NaN in any argument leaves the previous crop unchanged.
        if (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(w) || Float.isNaN(h)) return;
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // A non-positive size means full width or height; the 1% floor then keeps tiny positive
        // sizes usable.
        if (w <= 0) w = 1;
        if (h <= 0) h = 1;
        if (w > 1) w = 1;
        if (h > 1) h = 1;
        if (w < 0.01f) w = 0.01f;  // 1% min — never collapse to a hairline
        if (h < 0.01f) h = 0.01f;
        // Shift the origin so the window stays inside the frame, for example x=0.8, w=0.5 gives
        // x=0.5; the size itself is not shrunk here.
        if (x + w > 1) x = 1 - w;
        if (y + h > 1) y = 1 - h;
        // Re-clamp after the shift; with w at most 1, 1-w is not negative.
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        this.cropX = x;
        this.cropY = y;
        this.cropW = w;
        this.cropH = h;
        // Reset frame limiter so the next frame encodes immediately.
        lastAcceptMs = 0;
        Log.i(TAG, "crop set " + x + "," + y + " " + w + "x" + h);
    }
    /**
     * Full-frame values make cropActive() false, so encoding returns to the whole image.
     */
    public void clearCrop() { setCrop(0, 0, 1, 1); }

    /**
     * Converts the crop fractions to an even-aligned pixel rectangle inside fw x fh. For 1920x1080
     * with crop (0.25,0.25,0.5,0.5): l=480, t=270, cw=960, ch=540, all already even, giving
     * Rect(480,270,1440,810). With fw=1000 and cropX=0.333, l=333 is rounded down to 332.
     */
    private Rect cropRect(int fw, int fh) {
        if (!cropActive()) return new Rect(0, 0, fw, fh);
        int l = Math.round(cropX * fw);
        int t = Math.round(cropY * fh);
        int cw = Math.round(cropW * fw);
        int ch = Math.round(cropH * fh);
        if (l < 0) l = 0;
        if (t < 0) t = 0;
        // Keep at least two pixels of room to the right and below, so an even width and height of
        // 2 can still fit.
        if (l > fw - 2) l = Math.max(0, fw - 2);
        if (t > fh - 2) t = Math.max(0, fh - 2);
        // Room is measured before l and t are rounded down, so lowering them afterwards only adds
        // space and the width cap still holds.
        int maxW = fw - l;
        int maxH = fh - t;
        // 420 chroma uses 2x2 blocks. Round down to even values.
        l &= ~1;
        t &= ~1;
        if (cw > maxW) cw = maxW;
        if (ch > maxH) ch = maxH;
        cw &= ~1;
        ch &= ~1;
        // A window that rounds to under two pixels falls back to the full frame rather than
        // encoding an empty area.
        if (cw < 2 || ch < 2) return new Rect(0, 0, fw, fh);
        return new Rect(l, t, l + cw, t + ch);
    }

    // --- enumeration ------------------------------------------------------
    public static class CamInfo {
        /**
         * Fields stay at these defaults when the matching characteristic is missing.
         */
        public String id = "";
        public int facing = -1;
        public String label = "";
        public boolean hasAf = false;
        public float minFocusDiopter = 0f;     // >0 ⇒ supports manual focus
        public float[] focalLengths = null;    // mm
        public String caps = "";               // MANUAL_SENSOR, LOGICAL_MULTI, ...
        public int maxW = 0, maxH = 0;         // largest YUV_420_888 output size
    }

    /**
     * Each id is read in its own try, so a camera whose characteristics throw is logged and
     * skipped without losing the rest; a missing camera service gives an empty list.
     */
    public static List<CamInfo> list(Context ctx) {
        List<CamInfo> out = new ArrayList<>();
        CameraManager mgr = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        if (mgr == null) return out;
        String[] enumIds = idList(mgr);   // expose all cameras
        if (enumIds.length == 0) return out;
        for (String id : enumIds) {
            try {
                CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
                CamInfo c = new CamInfo();
                c.id = id;
                Integer f = ch.get(CameraCharacteristics.LENS_FACING);
                c.facing = f == null ? -1 : f;
                int[] afMods = ch.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                // Autofocus counts as present only if some mode other than OFF is advertised.
                c.hasAf = afMods != null && afMods.length > 0 && !(afMods.length == 1 && afMods[0] == CameraCharacteristics.CONTROL_AF_MODE_OFF);
                Float mf = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                c.minFocusDiopter = mf == null ? 0f : mf;
                float[] fl = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                c.focalLengths = fl;
                int[] caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                StringBuilder capSb = new StringBuilder();
                if (caps != null) {
                    for (int cap : caps) {
                        // Only three capability values are named; other capabilities are left out
                        // of caps.
                        if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA) capSb.append("LOGICAL_MULTI ");
                        else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) capSb.append("MANUAL_SENSOR ");
                        else if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) capSb.append("BC ");
                    }
                }
                c.caps = capSb.toString().trim();
                // A failed size lookup leaves maxW and maxH at 0, which also drops the size part
                // of the label.
                try {
                    StreamConfigurationMap scm = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (scm != null) {
                        Size best = maxOf(scm.getOutputSizes(ImageFormat.YUV_420_888));
                        if (best != null) { c.maxW = best.getWidth(); c.maxH = best.getHeight(); }
                    }
                } catch (Throwable ignore) {}
                String facingLbl = c.facing == CameraCharacteristics.LENS_FACING_FRONT ? "前置" : "后置";
                String fLbl = (fl != null && fl.length > 0) ? String.format(" %.1fmm", fl[0]) : "";
                String manualLbl = c.minFocusDiopter > 0 ? " 可手动对焦" : "";
                String multiLbl = c.caps.contains("LOGICAL_MULTI") ? " (逻辑多摄/可能不可用)" : "";
                String maxLbl = c.maxW > 0 ? (" 最高" + c.maxW + "x" + c.maxH) : "";
                // Label combines facing, id, first focal length, the manual-focus and size hints,
                // the multi-camera note and the capability tags.
                c.label = facingLbl + " #" + id + fLbl + manualLbl + maxLbl + multiLbl + (c.caps.isEmpty() ? "" : (" [" + c.caps + "]"));
                out.add(c);
            } catch (Throwable t) {
                Log.w(TAG, "skip camera " + id, t);
            }
        }
        return out;
    }

    // Union of getCameraIdList() and a probe of numeric ids 0..9 that
    // getCameraCharacteristics() resolves; id "0" is placed first.
    private static String[] idList(CameraManager m) {
        // Insertion order keeps the system list first with probed ids after it, and the set drops
        // duplicates.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        try {
            for (String s : m.getCameraIdList()) ids.add(s);
        } catch (Throwable t) {
            Log.w(TAG, "getCameraIdList failed", t);
        }
        // Ids 0 to 9 missing from the system list are kept only if getCameraCharacteristics
        // accepts them.
        for (int i = 0; i < 10; i++) {
            String id = String.valueOf(i);
            if (ids.contains(id)) continue;
            try {
                m.getCameraCharacteristics(id);
                ids.add(id);
                Log.i(TAG, "hidden camera id discovered (not exposed): " + id);
            } catch (Throwable ignore) {}
        }
        Log.i(TAG, "idList=" + ids + " -> expose all, n=" + ids.size());
        // Adding "0" first and then the whole set moves "0" to the front; its later duplicate is
        // ignored. For ids [2, 0, 5] the result is [0, 2, 5].
        LinkedHashSet<String> first = new LinkedHashSet<>();
        if (ids.contains("0")) first.add("0");
        first.addAll(ids);
        return first.toArray(new String[0]);
    }

    // --- open / close ----------------------------------------------------
    /**
     * Open the given camera and stream YUV_420_888 on an internal ImageReader.
     * @param extraSurface optional additional surface to feed (preview). May be null.
     */
    public void open(final String camId, final Surface extraSurface) throws CameraAccessException {
        // The handler thread must exist first; the reader listener and all camera callbacks run on
        // it.
        ensureThread();
        manager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        // Failures here and in openCamera are thrown to the caller; later failures arrive through
        // the listener.
        chars = manager.getCameraCharacteristics(camId);

        StreamConfigurationMap scm = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = scm == null ? null : scm.getOutputSizes(ImageFormat.YUV_420_888);
        // With no stream map or no YUV sizes, chooseSize falls back to 640x480.
        Size sz = chooseSize(sizes, resMode);
        frameW = sz.getWidth();
        frameH = sz.getHeight();
        Log.i(TAG, "resMode=" + resMode + " -> " + frameW + "x" + frameH);
        // Diagnostic: dump all advertised YUV and JPEG sizes so users can see
        // exactly which resolutions their HAL exposes for this camera.
        dumpSizes(sizes, scm);

        // zoom range
        Float mz = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A missing or sub-1 maximum is treated as 1, meaning no digital zoom; zoom carried over
        // from a previous camera is then clamped into range.
        maxZoom = mz == null || mz < 1f ? 1f : mz;
        float z = zoom >= 1f ? zoom : 1f;
        zoom = z > maxZoom ? maxZoom : z;

        // focus
        float minDio = minFocusDiopter();
        // Focus from a previous camera is clamped to this lens; a fixed-focus lens forces it to 0.
        float fd = focusDiopter >= 0f ? focusDiopter : 0f;
        if (minDio <= 0f) focusDiopter = 0f;
        else focusDiopter = fd > minDio ? minDio : fd;

        // Frames larger than 1920x1080 get two reader buffers, others three: 3840x2160 gets 2,
        // exactly 1920x1080 gets 3.
        int bufs = (long) frameW * frameH > 1920L * 1080L ? 2 : 3;
        reader = ImageReader.newInstance(frameW, frameH, ImageFormat.YUV_420_888, bufs);
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            // onFrame runs on the handler passed below, not on the caller's thread.
            @Override public void onImageAvailable(ImageReader r) { onFrame(r); }
        }, handler);
        final ImageReader opening = reader;

        final List<Surface> targets = new ArrayList<>();
        targets.add(reader.getSurface());
        // The extra surface joins the session only if it is non-null and valid at open time.
        if (extraSurface != null && extraSurface.isValid()) targets.add(extraSurface);

        manager.openCamera(camId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice d) {
                // close() ran (or another open() began) before the device arrived: release it.
                if (reader != opening) { d.close(); return; }
                // device is set before the session exists, so rebuildRequest still returns false
                // until onConfigured assigns session.
                device = d;
                Log.i(TAG, "camera2 opened id=" + camId + " " + frameW + "x" + frameH + " maxZoom=" + maxZoom);
                try {
                    d.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession s) {
                            session = s;
                            // Apply the stored zoom, focus and AF settings before telling the
                            // listener the camera is ready.
                            openedGen++;
                            rebuildRequest();
                            if (listener != null) listener.onOpened(camId, frameW, frameH, maxZoom);
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession s) {
                            Log.e(TAG, "createCaptureSession failed");
                            // close() releases the device and reader and also fires onClosed
                            // before onError is delivered.
                            close();
                            if (listener != null) listener.onError(camId, "createCaptureSession failed");
                        }
                    }, handler);
                } catch (Throwable t) {
                    Log.e(TAG, "createCaptureSession threw", t);
                    close();
                    if (listener != null) listener.onError(camId, String.valueOf(t));
                }
            }
            @Override public void onDisconnected(CameraDevice d) {
                Log.w(TAG, "camera disconnected");
                // Only the device is closed here; session and reader stay until close() runs, and
                // no listener callback is made.
                d.close(); device = null;
            }
            @Override public void onError(CameraDevice d, int error) {
                Log.e(TAG, "camera error=" + error);
                d.close(); device = null;
                if (listener != null) listener.onError(camId, "camera error " + error);
            }
        }, handler);
    }

    /**
     * Closes session, then device, then reader, each in its own try so one failure does not skip
     * the rest; each field is nulled, so repeated calls do nothing more than notify.
     */
    public void close() {
        try { if (session != null) { session.close(); session = null; } } catch (Throwable ignore) {}
        try { if (device  != null)  { device.close();  device = null; } } catch (Throwable ignore) {}
        try { if (reader  != null)  { reader.close(); reader = null; } } catch (Throwable ignore) {}
        latestJpeg = null;
        if (listener != null) listener.onClosed();
    }

    /**
     * After shutdown a later open() starts a fresh handler thread through ensureThread.
     */
    public void shutdown() {
        close();
        // quitSafely lets messages already due finish before the looper stops.
        if (thread != null) { thread.quitSafely(); thread = null; handler = null; }
    }

    /**
     * Creates the handler thread lazily; repeated calls reuse it.
     */
    private void ensureThread() {
        if (thread == null) {
            thread = new HandlerThread("phonecam-c2");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    // --- controls --------------------------------------------------------
    public boolean setZoom(float z) {
        // Clamps to [1, maxZoom]; returns false while no session is configured, but the value is
        // kept and applied when the session starts.
        zoom = Math.max(1f, Math.min(maxZoom, z));
        return rebuildRequest();
    }

    /**
     * Any non-null string is stored; unknown keys behave as continuous video in afModeToCode.
     */
    public boolean setAfMode(String m) {
        if (m == null) return false;
        afMode = m;
        return rebuildRequest();
    }

    public boolean setFocusDiopter(float d) {
        float minDio = minFocusDiopter();
        // Fixed-focus lenses, or no opened camera, reject manual focus and leave afMode unchanged.
        if (minDio <= 0) return false;
        focusDiopter = Math.max(0f, Math.min(minDio, d));
        // manual diopter request implies AF off
        if (!"off".equals(afMode)) afMode = "off";
        return rebuildRequest();
    }

    /**
     * Maps the text keys to AF mode constants; null and unknown strings fall through to continuous
     * video.
     */
    private int afModeToCode(String m) {
        if ("off".equals(m))                return CameraCharacteristics.CONTROL_AF_MODE_OFF;
        if ("auto".equals(m))               return CameraCharacteristics.CONTROL_AF_MODE_AUTO;
        if ("macro".equals(m))              return CameraCharacteristics.CONTROL_AF_MODE_MACRO;
        if ("continuous-picture".equals(m)) return CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
        if ("edof".equals(m))               return CameraCharacteristics.CONTROL_AF_MODE_EDOF;
        return CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
    }

    /**
     * Builds a fresh preview request from the current settings each time and replaces the
     * repeating request; it targets only the ImageReader surface, and any failure is logged and
     * reported as false.
     */
    private boolean rebuildRequest() {
        CameraDevice d = device; CameraCaptureSession s = session;
        if (d == null || s == null) return false;
        try {
            CaptureRequest.Builder req = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            req.addTarget(reader.getSurface());
            req.set(CaptureRequest.CONTROL_MODE, CameraCharacteristics.CONTROL_MODE_AUTO);
            int afCode = afModeToCode(afMode);
            req.set(CaptureRequest.CONTROL_AF_MODE, afCode);
            // Lens distance is set only with AF off, since autofocus modes drive the lens
            // themselves.
            if (afCode == CameraCharacteristics.CONTROL_AF_MODE_OFF) {
                req.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusDiopter);
            }
            // digital zoom
            Rect zr = zoomRect(zoom);
            // Without characteristics or an active array size, the crop region is left at the
            // template default.
            if (zr != null) req.set(CaptureRequest.SCALER_CROP_REGION, zr);
            s.setRepeatingRequest(req.build(), null, handler);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "rebuildRequest failed", t);
            return false;
        }
    }

    /**
     * Centres a window of active size divided by z on the sensor's active array. Example: active
     * 4000x3000 at (0,0), z=2 gives 2000x1500 around (2000,1500), so Rect(1000,750,3000,2250).
     * Zoom at or just above 1 returns the full array.
     */
    private Rect zoomRect(float z) {
        CameraCharacteristics c = chars;
        if (c == null) return null;
        Rect active = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active == null) return null;
        if (z <= 1f + 1e-4f) return active;
        int winW = (int) (active.width()  / z);
        int winH = (int) (active.height() / z);
        int cx = active.centerX(), cy = active.centerY();
        // Clamp to the array edges in case integer halving pushes the window outside it.
        int l = Math.max(active.left,  cx - winW/2);
        int t = Math.max(active.top,   cy - winH/2);
        int r = Math.min(active.right,  l + winW);
        int b = Math.min(active.bottom, t + winH);
        return new Rect(l, t, r, b);
    }

    // --- frames ----------------------------------------------------------
    private void onFrame(ImageReader r) {
        // Runs on the handler thread for each available image; acquireLatestImage drops older
        // queued images so encoding works on the newest frame.
        Image img = null;
        try {
            img = r.acquireLatestImage();
            if (img == null) return;
            long now = SystemClock.elapsedRealtime();
            float lim = fpsLimit;
            // Minimum gap is 1000/lim ms: at 1 fps 1000 ms, at 15 fps 66 ms. A skipped frame still
            // passes through finally, so its buffer is returned.
            if (lim > 0 && (now - lastAcceptMs) < (long) (1000f / lim)) {
                return;
            }
            lastAcceptMs = now;
            int w = img.getWidth(), h = img.getHeight();

            // Rates of 2 fps or less get quality 92; unlimited or faster rates get 70 to keep
            // encoding cost down.
            int q = (lim > 0 && lim <= 2) ? 92 : 70;
            jpegQ = q;

            byte[] nv21 = yuv420ToNv21(img, w, h);
            YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, w, h, null);
            // The crop is computed for this image's size and recorded before encoding, so cropPx
            // fields describe the region being written into latestJpeg.
            Rect crop = cropRect(w, h);
            cropPxX = crop.left;
            cropPxY = crop.top;
            cropPxW = crop.width();
            cropPxH = crop.height();

            // Initial capacity guesses about one byte per eight pixels, at least 4096; the stream
            // grows if needed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(
                    Math.max(4096, crop.width() * crop.height() / 8));
            yuv.compressToJpeg(crop, q, baos);
            // Publishing a new array reference lets readers keep the previous JPEG without
            // copying.
            latestJpeg = baos.toByteArray();
            framesTotal++;
        } catch (Throwable t) {
            Log.w(TAG, "onFrame failed", t);
        } finally {
            // Closing returns the buffer to the reader; with only two or three buffers, an
            // unclosed image would stop new frames arriving.
            if (img != null) {
                try { img.close(); } catch (Throwable ignore) {}
            }
        }
    }

    /** Convert Android YUV_420_888 to NV21 using plane strides. */
    private static byte[] yuv420ToNv21(Image img, int w, int h) {
        // Output is w*h luma bytes followed by w*h/2 bytes of interleaved V,U pairs at half
        // resolution, the layout YuvImage expects for NV21.
        Image.Plane[] planes = img.getPlanes();
        ByteBuffer yPlane = planes[0].getBuffer();
        ByteBuffer uPlane = planes[1].getBuffer();
        ByteBuffer vPlane = planes[2].getBuffer();
        int ySize = w * h;
        byte[] out = new byte[ySize * 3 / 2];

        // Y plane
        int yRow = 0;
        int yRowStride = planes[0].getRowStride();
        // Tight rows copy in one call; padded rows are copied w bytes at a time from each row
        // start.
        if (yRowStride == w) {
            yPlane.get(out, 0, ySize);
            yRow = ySize;
        } else {
            for (int row = 0; row < h; row++) {
                yPlane.position(row * yRowStride);
                yPlane.get(out, yRow, w);
                yRow += w;
            }
        }
        // UV interleaved into NV21 (V then U)
        int uvRowStride = planes[1].getRowStride();
        int uvPix = planes[1].getPixelStride();
        int halfH = h / 2, halfW = w / 2;
        // Row buffers must hold a full chroma row: at least rowStride+pixelStride, or halfW
        // samples at the pixel stride plus two.
        int uvStride = uvRowStride + uvPix;     // upper bound
        byte[] uRow = new byte[Math.max(uvStride, halfW * uvPix + 2)];
        byte[] vRow = new byte[uRow.length];
        int outIdx = yRow;
        for (int row = 0; row < halfH; row++) {
            int rowStart = row * uvRowStride;
            // Each read is clipped to the bytes left in the plane, since the last chroma row may
            // end before a full stride.
            int vl = Math.min(vRow.length, Math.max(0, vPlane.limit() - rowStart)); vPlane.position(rowStart); vPlane.get(vRow, 0, vl);
            int ul = Math.min(uRow.length, Math.max(0, uPlane.limit() - rowStart)); uPlane.position(rowStart); uPlane.get(uRow, 0, ul);
            for (int col = 0; col < halfW; col++) {
                // Pixel stride 1 means planar chroma and 2 means interleaved, so sample col sits
                // at col*uvPix; with uvPix=2 and w=1920 the reads hit 0,2,...,1918.
                int uC = col * uvPix;
                out[outIdx++] = vRow[uC];
                out[outIdx++] = uRow[uC];
            }
        }
        return out;
    }

    // --- helpers ----------------------------------------------------------
    private static Size maxOf(Size[] sizes) {
        // Largest by pixel count, computed in long; on ties the first listed size wins.
        if (sizes == null || sizes.length == 0) return null;
        Size best = null;
        for (Size s : sizes) {
            if (best == null || ((long) s.getWidth() * s.getHeight())
                              >  ((long) best.getWidth() * best.getHeight())) best = s;
        }
        return best;
    }

    /**
     * Max mode returns the largest size; the other modes look for a size near 16:9 whose width is
     * closest to the target.
     */
    private static Size chooseSize(Size[] sizes, String mode) {
        if (sizes == null || sizes.length == 0) return new Size(640, 480);
        // mode == max → return the largest advertised size
        if (mode == null || RES_MAX.equals(mode)) {
            Size m = maxOf(sizes);
            return m == null ? sizes[0] : m;
        }
        int targetW, targetH;
        if (RES_4K.equals(mode))        { targetW = 3840; targetH = 2160; }
        else if (RES_1080.equals(mode)) { targetW = 1920; targetH = 1080; }
        else                            { targetW = 1280; targetH = 720;  }
        final double targetAspect = (double) targetW / targetH;
        Size best = null;
        long bestDiff = Long.MAX_VALUE;
        for (Size s : sizes) {
            double sa = (double) s.getWidth() / s.getHeight();
            // Only sizes within 0.12 of the target aspect are tried first. For 1080 mode with
            // 1920x1080, 1440x1080 and 2048x1536, the last two fail the aspect test (1.33 against
            // 1.78) and 1920x1080 wins with width difference 0.
            if (Math.abs(sa - targetAspect) > 0.12) continue;   // aspect within 0.12 of 16:9
            long d = Math.abs((long) s.getWidth() - targetW);
            if (d < bestDiff) { best = s; bestDiff = d; }
        }
        // No size near 16:9: fall back to the closest width regardless of aspect.
        if (best == null) {
            for (Size s : sizes) {
                long d = Math.abs((long) s.getWidth() - targetW);
                if (d < bestDiff) { best = s; bestDiff = d; }
            }
        }
        return best == null ? sizes[0] : best;
    }

    /**
     * Diagnostic: dump all advertised YUV_420_888 and JPEG sizes to logcat so
     * users can see exactly which resolutions their HAL exposes for the open
     * camera.
     */
    private static void dumpSizes(Size[] yuv, StreamConfigurationMap scm) {
        // Logs up to the twelve largest YUV and JPEG sizes; a failed JPEG lookup is logged as zero
        // sizes.
        StringBuilder yb = new StringBuilder();
        yb.append("YUV sizes(").append(yuv == null ? 0 : yuv.length).append("): ");
        yb.append(topSizes(yuv, 12));
        Log.i(TAG, yb.toString());
        Size[] jpeg = null;
        if (scm != null) {
            try { jpeg = scm.getOutputSizes(ImageFormat.JPEG); } catch (Throwable ignore) {}
        }
        StringBuilder jb = new StringBuilder();
        jb.append("JPEG sizes(").append(jpeg == null ? 0 : jpeg.length).append("): ");
        jb.append(topSizes(jpeg, 12));
        Log.i(TAG, jb.toString());
    }

    /**
     * Sorts a copy so the caller's array order is untouched, largest area first, and joins at most
     * cap entries as WxH.
     */
    private static String topSizes(Size[] sizes, int cap) {
        if (sizes == null || sizes.length == 0) return "(none)";
        // copy and sort desc by area
        List<Size> tmp = new ArrayList<>();
        for (Size s : sizes) tmp.add(s);
        Collections.sort(tmp, new Comparator<Size>() {
            @Override public int compare(Size a, Size b) {
                long aa = (long) a.getWidth() * a.getHeight();
                long bb = (long) b.getWidth() * b.getHeight();
                return bb > aa ? 1 : bb < aa ? -1 : 0;
            }
        });
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(cap, tmp.size()); i++) {
            if (i > 0) sb.append(" ");
            sb.append(tmp.get(i).getWidth()).append("x").append(tmp.get(i).getHeight());
        }
        return sb.toString();
    }
}
