/*
 * Stand-in for the camera hardware's capture session (a Robolectric shadow): once a repeating
 * request is set, a sensor thread delivers a frame to each of the request's target surfaces about
 * 15 times a second, until the session is closed. A session of a camera listed in Phone.STALLED
 * hangs as a camera's driver can: it delivers nothing more, even once the camera is unlisted.
 * lastRequest is the request that the hardware was last given, for tests to read.
 */
package phone;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class PhoneSession extends ShadowCameraCaptureSessionImpl {

    private static final long FRAME_MS = 66;

    public static volatile CaptureRequest lastRequest;

    @RealObject private CameraCaptureSessionImpl session;
    private volatile CaptureRequest request;
    private volatile Thread sensor;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
        request = r;
        lastRequest = r;
        synchronized (this) {
            if (sensor == null) {
                sensor = new Thread(this::deliver, "phone-sensor");
                sensor.setDaemon(true);
                sensor.start();
            }
        }
        return 1;
    }

    @Implementation
    @Override
    protected void close() {
        sensor = null;
        super.close();
    }

    private void deliver() {
        String id = session.getDevice().getId();
        boolean hung = false;
        while (sensor == Thread.currentThread()) {
            hung |= Phone.STALLED.contains(id);
            if (!hung) {
                for (Surface s : request.getTargets()) {
                    try {
                        Canvas c = s.lockCanvas(null);
                        s.unlockCanvasAndPost(c);
                    } catch (RuntimeException ignore) {
                        // a target torn down by the app between frames
                    }
                }
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
