/*
 * Stand-in for the phone that PhoneCam runs on, under Robolectric: three cameras ("0" back with
 * autofocus and manual focus, "1" front with fixed focus, "2" a logical multi-camera that never
 * delivers a frame), a charging battery, the user's answer to the camera permission, and the
 * launch of the app's launcher activity with the main looper kept running in real time.
 */
package phone;

import static android.hardware.camera2.CameraCharacteristics.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.BatteryManager;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public final class Phone {

    /** Ids of cameras whose sessions deliver no frame; "2" never does, a test may stall another. */
    public static final Set<String> STALLED = ConcurrentHashMap.newKeySet();

    private Phone() {}

    /**
     * Powers the phone on and launches the activity as the launcher does. With grantCamera the
     * user has already allowed the camera; otherwise the app's request is left for the caller to
     * answer.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activity, boolean grantCamera) {
        STALLED.clear();
        STALLED.add("2");
        Application app = RuntimeEnvironment.getApplication();
        if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        int[] allAf = {CONTROL_AF_MODE_OFF, CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_MACRO,
                CONTROL_AF_MODE_CONTINUOUS_VIDEO, CONTROL_AF_MODE_CONTINUOUS_PICTURE};
        shadowOf(cameras).addCamera("0", camera(LENS_FACING_BACK, allAf, 10f, 8f, 4.7f,
                new int[] {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR},
                3840, 2160, 1920, 1080, 1440, 1080, 1280, 720, 640, 480));
        shadowOf(cameras).addCamera("1", camera(LENS_FACING_FRONT, new int[] {CONTROL_AF_MODE_OFF}, null, 4f, 2.2f,
                new int[] {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE},
                1920, 1080, 1280, 720, 640, 480));
        shadowOf(cameras).addCamera("2", camera(LENS_FACING_BACK, allAf, 10f, 8f, 4.7f,
                new int[] {REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA},
                1920, 1080, 1280, 720));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 162).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315).putExtra(BatteryManager.EXTRA_VOLTAGE, 4120));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, activity.getName());
        return Robolectric.buildActivity(activity, launcher).setup();
    }

    /**
     * Runs the main looper in real time, as the phone's UI thread would, until done is true or ms
     * have passed; returns done's last answer (true when done is null).
     */
    public static boolean run(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done != null && done.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= end) return done == null;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A camera's characteristics; sizes are output widths and heights, largest first, each for
     *  YUV_420_888 and for the private format that a phone always lists. */
    private static CameraCharacteristics camera(int facing, int[] afModes, Float minFocus, float maxZoom,
                                                float focalMm, int[] caps, int... sizes) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = Shadow.extract(c);
        s.set(LENS_FACING, facing);
        s.set(CONTROL_AF_AVAILABLE_MODES, afModes);
        if (minFocus != null) s.set(LENS_INFO_MINIMUM_FOCUS_DISTANCE, minFocus);
        s.set(LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {focalMm});
        s.set(REQUEST_AVAILABLE_CAPABILITIES, caps);
        s.set(SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, maxZoom);
        s.set(SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, sizes[0], sizes[1]));
        StreamConfiguration[] configs = new StreamConfiguration[sizes.length];
        for (int i = 0; i < sizes.length; i += 2) {
            configs[i] = new StreamConfiguration(ImageFormat.YUV_420_888, sizes[i], sizes[i + 1], false);
            configs[i + 1] = new StreamConfiguration(ImageFormat.PRIVATE, sizes[i], sizes[i + 1], false);
        }
        StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
        s.set(SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configs, none, none,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
        return c;
    }
}
