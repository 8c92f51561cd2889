/*
 * Runs a single-screen Android activity that shows a Camera2 preview, serves the latest JPEG
 * frames and a JSON control API over an HTTP server on port 8080, and overlays a status panel.
 * onCreate builds the views, wires the camera state listener, starts the server and a
 * once-a-second tick. The camera is opened only through openCurrent, which is triggered by a
 * permission grant, surface creation, the watchdog, or the switch and resolution handlers. Each
 * tick computes fps over a 5-second window, restarts the server when the local IPv4 changes, and
 * runs a stall watchdog that reopens the camera or falls back to camera "0". Volatile state such
 * as currentId, lastError and switching coordinates the main thread, API callers and watchdog
 * threads.
 */
package com.zz.phonecam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves three roles: it receives preview surface lifecycle callbacks, it hands JPEG frames to the
 * server, and it answers control API paths.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback,
        MjpegServer.FrameSource, MjpegServer.Control {

    private static final String TAG = "PhoneCam";
    /**
     * Used both for the server socket and for the URL shown in the status panel.
     */
    private static final int PORT = 8080;
    /**
     * Matched in onRequestPermissionsResult so that results for other requests are ignored.
     */
    private static final int REQ_CAMERA = 1001;
    // "0" = 主摄。
    private static final String MAIN_CAM = "0";

    private SurfaceView previewView;
    private SurfaceHolder holder;
    private TextView statusView;

    /**
     * Created in onCreate. The API handlers dereference it without a null check, so they depend on
     * onCreate having run first.
     */
    private Camera2Source cam;
    private MjpegServer server;

    /** 想打开/正在用的相机 id。watchdog 靠它把卡住的会话重开/回退 0。 */
    private volatile String currentId = MAIN_CAM;
    /** 最近一次打开/运行错误。 */
    private volatile String lastError = "";

    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * fpsWinAt and fpsWinFrames hold the start time and frame count of the current fps window, and
     * a fpsWinAt of 0 means no window has started yet. These fields are touched only from the tick
     * on the main thread.
     */
    private long lastFrames, lastAt, fpsWinAt, fpsWinFrames;
    /**
     * Volatile because statusJson may read it from a thread other than the tick that writes it.
     */
    private volatile int fps = 0;
    /**
     * Seeded in onCreate, so the first tick restarts the server only if the address has actually
     * changed since startup.
     */
    private volatile String lastIp = "";

    /** App 启动时间：会话还没出过第一帧时用它做 watchdog 的时间基准。 */
    private final long bootAt = System.currentTimeMillis();
    /** 上次观察到的 Camera2 累计帧数（watchdog 用来判断会话是否停摆）。 */
    private volatile long lastFrameCount = -1;
    /** 上次 Camera2 新出帧的时刻（毫秒；0=从未出过）。 */
    private volatile long lastFrameAt = 0;
    /** 上次触发自重开的时刻（毫秒）。 */
    private volatile long lastHealAt = 0;
    /** 连续 watchdog 无帧次数：≥2 就不再原位重开，改退回主摄 0。 */
    private volatile int healCount = 0;
    /** 正在整体切相机/重新打开期间置 true —— watchdog 让行。 */
    private volatile boolean switching = false;
    /** switching 开始时刻（elapsedRealtime）；卡住超时后 watchdog 强制复位。 */
    private volatile long switchingSince = 0;

    // openCurrent 串行化/防抖：
    //  1) lastOpenAt 冷却：OPEN_COOLDOWN_MS 内后续调用直接丢弃。
    //  2) reopening 标志：同一时刻只允许一个 open 在执行。
    private static final long OPEN_COOLDOWN_MS = 2000L;
    /** 上次真正执行 openCurrent 的 elapsedRealtime（0=从未）。 */
    private volatile long lastOpenAt = 0;
    /** 串行化开关：只允许一个打开在执行，多余调用直接放弃。 */
    private final AtomicBoolean reopening = new AtomicBoolean(false);

    /**
     * Main-thread heartbeat: it samples the camera's frame count once and feeds the same frames
     * and wall-clock time to the fps, network and stall checks.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long frames = cam == null ? 0 : cam.frames();
            long t = System.currentTimeMillis();
            // On the first run the window is seeded with the current count, so fps stays 0 until a
            // full window has elapsed.
            if (fpsWinAt == 0) { fpsWinAt = t; fpsWinFrames = frames; }
            long win = t - fpsWinAt;
            // Example: frames rise from 1200 to 1350 over 5000 ms, so fps = 150 * 1000 / 5000 =
            // 30. The window then restarts from the current point.
            if (win >= 5000) {
                fps = (int) Math.round((frames - fpsWinFrames) * 1000.0 / win);
                fpsWinAt = t; fpsWinFrames = frames;
            }
            lastFrames = frames; lastAt = t;
            watchNetwork();
            watchStall(frames, t);
            updateStatusText();
            // Reschedules itself each second until onDestroy removes the callback.
            ui.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the display awake, so the preview surface is not destroyed by screen-off while
        // streaming.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        FrameLayout root = new FrameLayout(this);
        previewView = new SurfaceView(this);
        // The preview fills the root, and the status text is added afterwards so it overlays the
        // bottom edge.
        root.addView(previewView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        statusView = new TextView(this);
        statusView.setTextColor(0xFFFFFFFF);
        statusView.setBackgroundColor(0xAA000000);
        statusView.setPadding(24, 24, 24, 24);
        statusView.setTextSize(13);
        statusView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        root.addView(statusView, lp);
        setContentView(root);

        holder = previewView.getHolder();
        // Registering here makes surfaceCreated the normal trigger for the first camera open.
        holder.addCallback(this);
        // Tapping the preview advances to the next enumerated camera.
        previewView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { cycleCamera(); }
        });

        cam = new Camera2Source(this);
        // 打开/出错只记录并刷新界面；不在回调里自动重开。
        cam.setStateListener(new Camera2Source.StateListener() {
            @Override public void onOpened(String id, int w, int h, float maxZoom) {
                lastError = "";
                Log.i(TAG, "listener onOpened " + id + " " + w + "x" + h);
                updateStatusText();
            }
            @Override public void onError(String id, String msg) {
                // A null message is stored as "error" so lastError is never empty after a failure.
                // switchCamera and applyResMode treat any non-empty value as a failure signal.
                lastError = msg == null ? "error" : msg;
                Log.e(TAG, "listener onError " + id + ": " + lastError);
                updateStatusText();
            }
            @Override public void onClosed() { /* 不自动重开 */ }
        });

        // The server gets this activity as its callbacks, so frames come from latestJpeg and API
        // paths from onApi.
        server = new MjpegServer(PORT, this, this, this);
        server.start();
        lastIp = localIpv4();

        Log.i(TAG, "camera2 devices visible=" + Camera2Source.list(this).size());
        updateStatusText();
        // The first tick runs one second after creation, independent of whether the camera has
        // opened.
        ui.postDelayed(tick, 1000);

        // When permission is missing, opening waits for the grant. When it is already held,
        // surfaceCreated performs the open.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] p, int[] r) {
        if (req != REQ_CAMERA) return;
        // An empty result array, which is what an interrupted request returns, counts as a denial.
        boolean ok = r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED;
        Log.i(TAG, "camera permission granted=" + ok);
        if (ok) openCurrent("permGranted"); else Toast.makeText(this, "需要相机权限才能工作", Toast.LENGTH_LONG).show();
    }

    @Override public void surfaceCreated(SurfaceHolder h) {
        // 新 Surface 就绪：绑到它上面重新打开。
        openCurrent("surfaceCreated");
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        // The camera is closed with its surface. The next surfaceCreated opens it again against
        // the new surface.
        if (cam != null) cam.close();
    }

    /** 用 holder 当前 Surface 打开 currentId（重入前先关闭）。 */
    private void openCurrent() { openCurrent("unknown"); }

    /** 用 holder 当前 Surface 打开 currentId（重入前先关闭）。why=触发原因，仅用于诊断。
     *  内置串行化+冷却：短时间内多次触发只执行第一次，其余丢弃（日志记 skipped）。 */
    private void openCurrent(String why) {
        // Monotonic time, so a wall-clock change cannot shorten or extend the cooldown.
        long now = SystemClock.elapsedRealtime();
        // 冷却：2s 内已有一次 open，本次直接丢弃。
        if (lastOpenAt > 0 && now - lastOpenAt < OPEN_COOLDOWN_MS) {
            Log.w(TAG, "openCurrent skipped: cooldown " + (now - lastOpenAt) + "ms < " + OPEN_COOLDOWN_MS + "ms  why=" + why);
            return;
        }
        // 正忙：已有另一次 reopen 在执行 → 直接退出。
        if (!reopening.compareAndSet(false, true)) {
            Log.w(TAG, "openCurrent skipped: another reopen in progress  why=" + why);
            return;
        }
        // The cooldown timestamp is set only once this call has won both checks.
        lastOpenAt = now;
        Log.i(TAG, "openCurrent why=" + why + " id=" + currentId + " thread=" + Thread.currentThread().getName());
        try {
            doOpenCurrent();
        } finally {
            // Cleared in finally so an exception from doOpenCurrent cannot leave every later open
            // rejected.
            reopening.set(false);
        }
    }

    /** 真正执行打开。串行/冷却由 openCurrent 控制。 */
    private void doOpenCurrent() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // A missing surface does not reset this, so a retry within 2 s of a surface-not-ready
            // skip is still dropped.
            lastOpenAt = 0;   // 没打开，不占冷却：授权后的 open 照常执行
            Log.w(TAG, "openCurrent skipped: no permission"); return;
        }
        Surface surf = holder == null ? null : holder.getSurface();
        if (surf == null || !surf.isValid()) {
            Log.w(TAG, "openCurrent skipped: surface not ready"); return;
        }
        try {
            // 先关闭；若之前打开过（cameraId 非空），关闭后稍等 500ms 再打开。
            boolean hadOpen = cam.cameraId() != null;
            cam.close();
            // The 500 ms pause blocks the calling thread and runs only when a previous session was
            // closed.
            if (hadOpen) SystemClock.sleep(500);
            // currentId is read at this moment, so a switch or fallback that set it just before
            // calling opens the new target.
            cam.open(currentId, surf);
        } catch (Throwable e) {
            // 打开失败：记录错误并弹 Toast 提示。
            lastError = String.valueOf(e);
            Log.e(TAG, "openCurrent failed id=" + currentId, e);
            final String msg = "打开摄像头 " + currentId + " 失败：" + e;
            ui.post(new Runnable() { @Override public void run() {
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }});
        }
        // The status TextView must be updated on the main thread, so calls from other threads post
        // the update instead.
        if (Looper.myLooper() == Looper.getMainLooper()) updateStatusText();
        else ui.post(new Runnable() { @Override public void run() { updateStatusText(); } });
    }

    /**
     * Watchdog：会话不再出帧时自动恢复。
     *
     *  - Camera2 帧数不再增长、且已超过 STALL_MS，就触发一次原位重开；
     *    再加 STALL_RETRY_MS 冷却，避免连环触发。
     *  - 连续两次无帧且当前不是主摄 → 把 currentId 退回主摄 0 重开。
     */
    private static final long STALL_MS = 6000;
    private static final long STALL_RETRY_MS = 8000;
    /**
     * Called once per tick with the cumulative frame count and the wall-clock time. It decides
     * whether the session has stopped producing frames.
     */
    private void watchStall(long camN, long t) {
        // 防永久屏蔽：若 switching 卡住超过 15s，强制复位让 watchdog 恢复工作。
        if (switching && SystemClock.elapsedRealtime() - switchingSince > 15000) {
            Log.w(TAG, "switching 卡住超 15s，强制复位（此前它会永久屏蔽看门狗）");
            switching = false; switchingSince = 0;
        }
        // 切相机/重开进行中：让行，此时帧数停滞是预期内的。
        if (cam == null || switching) return;
        // Any change in the count marks the session as alive and resets the consecutive-stall
        // counter.
        if (camN != lastFrameCount) {
            lastFrameCount = camN; lastFrameAt = t; healCount = 0; return;
        }
        // Before the first frame, stall time is measured from app start rather than from a frame.
        long since = lastFrameAt > 0 ? lastFrameAt : bootAt;
        // Example: with the last frame at 20000 ms, a stall is detected at t = 26000. The reset
        // below then pushes the next attempt to at least t = 34000 because of the 8000 ms retry
        // gap.
        if (t - since < STALL_MS) return;
        if (t - lastHealAt < STALL_RETRY_MS) return;
        // lastFrameAt is reset so the 6 s stall window restarts from this recovery attempt.
        lastHealAt = t; lastFrameAt = t;
        // Captures the id that stalled, so the thread can tell whether currentId changed before it
        // ran.
        final String stalled = currentId;
        // Not reset until a new frame arrives, so the second consecutive stall yields tries = 2.
        final int tries = ++healCount;
        Log.w(TAG, "stall watchdog: frames=" + camN + " cameraId=" + cam.cameraId() + " 连续无帧第 " + tries + " 次");
        // Runs on its own thread so the 500 ms sleep and camera open inside openCurrent stay off
        // the main-thread tick.
        new Thread(new Runnable() { @Override public void run() {
            if (switching) return;              // 期间又在切相机/重开，让行
            // Falls back only for a non-main camera. A stalled camera "0" takes the else branch
            // and is reopened in place on each attempt.
            if (tries >= 2 && !MAIN_CAM.equals(stalled)) {
                // 这颗相机已连续无帧：退回主摄 0。
                Log.w(TAG, "stall watchdog: " + stalled + " 反复无帧 → 退回主摄 0");
                if (!switching) { currentId = MAIN_CAM; openCurrent("watchdog:fallback"); }
            } else if (stalled.equals(currentId)) {
                // 首次：原位重开当前这颗。
                Log.w(TAG, "stall watchdog: 重开 " + stalled);
                // Reached only if currentId still equals the stalled id, so a camera chosen in the
                // meantime is left alone.
                openCurrent("watchdog:reopen");
            }
        }}, "phonecam-watchdog").start();
    }

    /**
     * 整体切相机：置 switching 让 watchdog 让行，打开目标相机后最多等 9s 出新帧。
     * 返回 true=已切到目标并出新帧；false=超时或出错（非主摄时回退主摄 0 并重开）。
     */
    private synchronized boolean switchCamera(final String id) {
        // A missing id parameter arrives here as null and is rejected without touching any state.
        if (id == null || id.length() == 0) return false;
        // 已经在这颗且正在用，直接返回。
        if (id.equals(currentId) && id.equals(cam.cameraId())) {
            Log.i(TAG, "switchCamera: 已在 " + id + "，跳过重开");
            return true;
        }
        // Set before the open is started, so the watchdog ignores the frame gap the switch causes.
        switching = true; switchingSince = SystemClock.elapsedRealtime();
        lastError = "";
        final Runnable open = new Runnable() { @Override public void run() {
            currentId = id; openCurrent("switch:" + id);
        }};
        // Opening runs on the main thread, either directly or by posting to it.
        if (Looper.myLooper() == Looper.getMainLooper()) open.run(); else ui.post(open);
        // Success requires the open id to equal the target and the frame count to rise above this
        // baseline.
        long base = cam.frames();
        boolean ok = false;
        long s = SystemClock.elapsedRealtime();
        // Polls every 100 ms for up to 9000 ms, which is about 90 checks, and stops early on a new
        // frame or a reported error.
        while (SystemClock.elapsedRealtime() - s < 9000) {
            if (id.equals(cam.cameraId()) && cam.frames() > base) { ok = true; break; }
            if (lastError.length() > 0) { ok = false; break; }
            SystemClock.sleep(100);
        }
        // 失败 → 回退主摄 0。
        if (!ok && !MAIN_CAM.equals(id) && !MAIN_CAM.equals(cam.cameraId())) {
            Log.w(TAG, "switch to " + id + " failed (no new frame), rollback to 0");
            ui.post(new Runnable() { @Override public void run() { currentId = MAIN_CAM; openCurrent("switch:rollback:0"); }});
            // Keeps switching set through the rollback's close and open, so the watchdog does not
            // step in during it.
            SystemClock.sleep(900);   // 给回退留出时间再放开 switching
        }
        // Cleared on every path that set it, so a finished switch never relies on the 15 s forced
        // reset.
        switching = false; switchingSince = 0;
        return ok;
    }

    /**
     * 切画质：与切相机相同，先置 switching 让看门狗让行，重开后最多等 9s；
     * openedGen 变化返回 true，出错或超时返回 false。
     */
    private synchronized boolean applyResMode(final String mode) {
        // An invalid mode returns false before switching or the camera configuration is touched.
        if (!Camera2Source.isValidResMode(mode)) return false;
        switching = true; switchingSince = SystemClock.elapsedRealtime();
        // The mode is stored before the reopen, so the open posted below uses it.
        cam.setResMode(mode);
        lastError = "";
        // The baseline generation. A change proves a fresh open completed after this point.
        final int gen = cam.openedGen();
        final Runnable r = new Runnable() { @Override public void run() { openCurrent("res:" + mode); }};
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else ui.post(r);
        long s = SystemClock.elapsedRealtime();
        boolean ok = false;
        while (SystemClock.elapsedRealtime() - s < 9000) {
            if (cam.openedGen() != gen) { ok = true; break; }       // 已按新配置重新打开
            if (lastError.length() > 0) { ok = false; break; }      // 出错提前退出
            SystemClock.sleep(100);
        }
        switching = false; switchingSince = 0;
        return ok;
    }

    /** 在枚举到的相机间循环切换。 */
    private void cycleCamera() {
        // Example: ids [0, 1, 2] with currentId "2" give idx 2, so next is (2 + 1) % 3 = 0. An id
        // that is not found leaves idx 0, so the second camera is chosen.
        List<Camera2Source.CamInfo> cams = Camera2Source.list(this);
        if (cams.size() <= 1) return;
        int idx = 0;
        for (int i = 0; i < cams.size(); i++) if (cams.get(i).id.equals(currentId)) idx = i;
        String next = cams.get((idx + 1) % cams.size()).id;
        Toast.makeText(this, "切换到摄像头 " + next, Toast.LENGTH_SHORT).show();
        // The boolean result is not used here. Failures are reflected only through lastError and
        // the status text.
        switchCamera(next);
    }

    // ---------------- MjpegServer.FrameSource / Control ----------------

    @Override public byte[] latestJpeg() { return cam == null ? null : cam.latestJpeg(); }

    /**
     * HTTP API：按路径分发。
     * 状态/枚举、切相机、切画质、限速、变焦、裁切、对焦；未知路径返回 null。
     */
    @Override public String onApi(String path, String q) {
        try {
            // Both paths return the same full status document.
            if (path.equals("/api/status") || path.equals("/api/cameras")) {
                return statusJson();
            }
            if (path.equals("/api/switch")) {
                // A missing id yields null, which switchCamera rejects with false.
                String id = strParam(q, "id");
                boolean ok = switchCamera(id);
                return "{\"ok\":" + ok + ",\"cameraId\":\"" + nz(cam.cameraId()) + "\",\"error\":\"" + esc(lastError) + "\"}";
            }
            if (path.equals("/api/res")) {
                String mode = strParam(q, "mode");
                boolean ok = applyResMode(mode);
                return "{\"ok\":" + ok + ",\"res\":\"" + cam.resMode() + "\",\"width\":" + cam.width()
                        + ",\"height\":" + cam.height() + ",\"error\":\"" + esc(lastError) + "\"}";
            }
            if (path.equals("/api/fps")) {
                // A missing or unparsable n defaults to -1 and is rejected. 0 is accepted and, per
                // the error text, means no limit.
                float n = floatParam(q, "n", -1);
                if (n < 0) return "{\"ok\":false,\"error\":\"need n (0=不限速)\"}";
                cam.setFpsLimit(n);
                return "{\"ok\":true,\"fpsLimit\":" + cam.fpsLimit() + ",\"jpegQ\":" + cam.jpegQ() + "}";
            }
            if (path.equals("/api/zoom")) {
                float z = floatParam(q, "x", -1);
                if (z < 0) return "{\"ok\":false,\"error\":\"need x\"}";
                boolean ok = cam.setZoom(z);
                return "{\"ok\":" + ok + ",\"zoom\":" + cam.zoom() + ",\"maxZoom\":" + cam.maxZoom() + "}";
            }
            // 裁切。off=1 清除；否则需要 w/h(+可选 x,y，归一化)。
            if (path.equals("/api/crop")) {
                String off = strParam(q, "off");
                // Only "1" or "true" (any case) clears the crop. Any other value falls through to
                // the w/h path.
                if ("1".equals(off) || "true".equalsIgnoreCase(off)) {
                    cam.clearCrop();
                } else {
                    // w and h default to 0 and must be positive, while x and y default to 0.
                    float w = floatParam(q, "w", 0), h = floatParam(q, "h", 0);
                    if (w <= 0 || h <= 0) {
                        return "{\"ok\":false,\"crop\":" + cropJson() + ",\"error\":\"need x,y,w,h (归一化 0~1) 或 off=1\"}";
                    }
                    cam.setCrop(floatParam(q, "x", 0), floatParam(q, "y", 0), w, h);
                }
                return "{\"ok\":true,\"crop\":" + cropJson() + "}";
            }
            if (path.equals("/api/af")) {
                String mode = strParam(q, "mode");
                boolean ok = cam.setAfMode(mode);
                return "{\"ok\":" + ok + ",\"afMode\":\"" + cam.afMode() + "\"}";
            }
            if (path.equals("/api/focus")) {
                // Float.MIN_VALUE is the smallest positive float, used as the marker for a missing
                // or unparsable d.
                float d = floatParam(q, "d", Float.MIN_VALUE);
                if (d == Float.MIN_VALUE) return "{\"ok\":false,\"error\":\"need d\",\"minFocusDiopter\":" + cam.minFocusDiopter() + "}";
                boolean ok = cam.setFocusDiopter(d);
                return "{\"ok\":" + ok + ",\"focusDiopter\":" + cam.focusDiopter() + ",\"afMode\":\"" + cam.afMode() + "\"}";
            }
        } catch (Throwable e) {
            // Any exception, including one from a handler above, becomes an ok:false JSON reply
            // carrying the escaped exception text.
            Log.w(TAG, "onApi failed " + path, e);
            return "{\"ok\":false,\"error\":\"" + esc(String.valueOf(e)) + "\"}";
        }
        // Null tells the caller the path is not an API route.
        return null;
    }

    /** 完整状态 json：当前相机 + 参数 + 电量 + 网络 + 枚举。 */
    private String statusJson() {
        List<Camera2Source.CamInfo> cams = Camera2Source.list(this);
        StringBuilder s = new StringBuilder(1024);
        s.append("{\"ok\":true,\"app\":\"PhoneCam\",\"api\":\"camera2\"");
        s.append(",\"cameraId\":\"").append(nz(cam.cameraId())).append("\"");
        // wantId is the requested camera and cameraId the one actually open. They differ during a
        // switch or after a failed open.
        s.append(",\"wantId\":\"").append(currentId).append("\"");
        s.append(",\"width\":").append(cam.width()).append(",\"height\":").append(cam.height());
        s.append(",\"fps\":").append(fps).append(",\"frames\":").append(cam.frames());
        s.append(",\"clients\":").append(server == null ? 0 : server.clientCount());
        s.append(",\"zoom\":").append(cam.zoom()).append(",\"maxZoom\":").append(cam.maxZoom());
        s.append(",\"res\":\"").append(cam.resMode()).append("\"");
        s.append(",\"fpsLimit\":").append(cam.fpsLimit()).append(",\"jpegQ\":").append(cam.jpegQ());
        s.append(",\"afMode\":\"").append(cam.afMode()).append("\"");
        s.append(",\"focusDiopter\":").append(cam.focusDiopter());
        s.append(",\"minFocusDiopter\":").append(cam.minFocusDiopter());
        s.append(",\"crop\":").append(cropJson());
        s.append(",\"outW\":").append(cam.outW()).append(",\"outH\":").append(cam.outH());
        s.append(",\"ip\":\"").append(localIpv4()).append("\"");
        s.append(",\"battery\":").append(batteryJson());
        s.append(",\"error\":\"").append(esc(lastError)).append("\"");
        s.append(",\"cameras\":[");
        for (int i = 0; i < cams.size(); i++) {
            Camera2Source.CamInfo ci = cams.get(i);
            if (i > 0) s.append(",");
            // Any facing other than front, external lenses included, is reported as "back".
            s.append("{\"id\":\"").append(ci.id).append("\",\"label\":\"").append(esc(ci.label)).append("\"")
             .append(",\"facing\":\"").append(ci.facing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back").append("\"")
             .append(",\"hasAf\":").append(ci.hasAf).append(",\"minFocusDiopter\":").append(ci.minFocusDiopter)
             .append(",\"maxW\":").append(ci.maxW).append(",\"maxH\":").append(ci.maxH).append("}");
        }
        s.append("]}");
        return s.toString();
    }

    private String cropJson() {
        // Reports the crop both as normalized x/y/w/h and as the resulting output rectangle in
        // pixels.
        return "{\"active\":" + cam.cropActive() + ",\"x\":" + cam.cropX() + ",\"y\":" + cam.cropY()
                + ",\"w\":" + cam.cropW() + ",\"h\":" + cam.cropH()
                + ",\"px\":" + cam.outX() + ",\"py\":" + cam.outY()
                + ",\"pw\":" + cam.outW() + ",\"ph\":" + cam.outH() + "}";
    }

    /**
     * 电量 json。用粘滞广播 ACTION_BATTERY_CHANGED 读取；
     * 读不到或出错的字段保留默认值（pct=-1，其余 0/false）。
     */
    private String batteryJson() {
        int pct = -1;
        boolean charging = false;
        int plugged = 0;
        int tempTenth = 0;
        int volt = 0;
        try {
            IntentFilter f = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for this sticky broadcast returns the last battery
            // intent without subscribing.
            Intent st = getApplicationContext().registerReceiver(null, f);
            if (st != null) {
                int level = st.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = st.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Example: level 45 with scale 50 gives round(45 * 100 / 50) = 90. A missing level
                // or non-positive scale gives -1.
                pct = (level >= 0 && scale > 0) ? (int) Math.round(level * 100.0 / scale) : -1;
                int status = st.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging along with actively charging.
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                plugged = st.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                tempTenth = st.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                volt = st.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            }
        } catch (Throwable e) {
            // 保留已读到的值
        }
        // Temperature arrives in tenths of a degree, so 315 is formatted as "31.5". Locale.US
        // forces a dot decimal separator, which JSON requires.
        return "{\"pct\":" + pct + ",\"charging\":" + charging
                + ",\"plugged\":" + plugged + ",\"tempC\":" + String.format(Locale.US, "%.1f", tempTenth / 10.0)
                + ",\"mV\":" + volt + "}";
    }

    /** 轻量查询参数解析：取 name 对应的 float（取不到或解析失败用 defaultVal）。 */
    private static float floatParam(String q, String name, float defaultVal) {
        // Example: for "x=1.5&y=a", x gives 1.5 and y gives the default. The first pair whose name
        // matches decides the result.
        if (q == null) return defaultVal;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            // Skips pairs with no '=' or with an empty name such as "=5".
            if (i <= 0) continue;
            if (!name.equals(p.substring(0, i))) continue;
            try { return Float.parseFloat(p.substring(i + 1).trim()); } catch (Throwable e) { return defaultVal; }
        }
        return defaultVal;
    }

    /** 取字符串型查询参数（原样，如 mode/id）。取不到返回 null。 */
    private static String strParam(String q, String name) {
        if (q == null) return null;
        for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i <= 0) continue;
            if (!name.equals(p.substring(0, i))) continue;
            // The value is returned raw, with no percent-decoding. "id=" yields an empty string,
            // not null.
            return p.substring(i + 1);
        }
        return null;
    }

    /** 极简 json 转义：只处理 \ 和 "。 */
    private static String esc(String s) {
        if (s == null) return "";
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private void updateStatusText() {
        // Guards calls made before onCreate has created the views and camera.
        if (statusView == null || cam == null) return;
        String url = "http://" + localIpv4() + ":" + PORT + "/video";
        int clients = server == null ? 0 : server.clientCount();
        // A limit of 0 or below is shown as unlimited. A positive limit is rounded to a whole
        // number.
        String limit = cam.fpsLimit() > 0 ? String.format("%.0f", cam.fpsLimit()) + "/s" : "不限";
        String line1 = "PhoneCam[Camera2]  cam " + nz(cam.cameraId())
                + "  " + cam.width() + "x" + cam.height() + " (" + cam.resMode() + ")  "
                + fps + " fps  限速 " + limit + "  Q" + cam.jpegQ();
        String line2 = "变焦 " + String.format("%.2f", cam.zoom()) + "x / "
                + String.format("%.2f", cam.maxZoom()) + "x   对焦 " + cam.afMode()
                + (cam.minFocusDiopter() > 0 ? "  焦距 " + String.format("%.2f", cam.focusDiopter()) : "");
        String line3 = "客户端 " + clients + "  帧 " + cam.frames();
        statusView.setText(line1 + "\n" + line2 + "\n" + line3 + "\n" + url);
    }

    private String localIpv4() {
        try {
            // Returns the first IPv4 address on an up, non-loopback interface in the order the
            // system lists them.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni == null || ni.isLoopback() || !ni.isUp()) continue;
                for (InetAddress ad : Collections.list(ni.getInetAddresses())) {
                    if (ad instanceof Inet4Address && !ad.isLoopbackAddress()) return ad.getHostAddress();
                }
            }
        } catch (Throwable e) { Log.w(TAG, "localIpv4 failed", e); }
        // The loopback fallback is also the marker watchNetwork uses to mean no usable network.
        return "127.0.0.1";
    }

    /**
     * 侦测本机 IPv4 变化并自动重启 HTTP 服务器。
     * 重启在后台线程异步执行。
     */
    private void watchNetwork() {
        String ip = localIpv4();
        // Having no address is ignored, so losing and then regaining the same IP does not restart
        // the server.
        if (ip == null || "127.0.0.1".equals(ip)) return;
        if (ip.equals(lastIp)) return;
        Log.i(TAG, "network changed " + lastIp + " -> " + ip + ", restarting server");
        // Updated before the restart thread starts, so later ticks do not start further restarts
        // for the same change.
        lastIp = ip;
        Thread t = new Thread(new Runnable() { @Override public void run() {
            if (server != null) server.restart();
        }}, "phonecam-netwatch");
        // Being a daemon thread, it does not keep the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    private static String nz(String s) { return s == null ? "" : s; }

    @Override protected void onDestroy() {
        // The tick is stopped first so it cannot touch the camera while it is shutting down.
        ui.removeCallbacks(tick);
        if (cam != null) cam.shutdown();
        if (server != null) server.stop();
        super.onDestroy();
    }
}
