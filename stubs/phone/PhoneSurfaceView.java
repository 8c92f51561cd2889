/*
 * Stand-in for the window system's side of a SurfaceView (a Robolectric shadow): its holder hands
 * out a valid Surface while the view is on screen, calls surfaceCreated when the view is attached
 * to the shown window (after the activity is resumed) and surfaceDestroyed when it is detached.
 */
package phone;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class PhoneSurfaceView extends ShadowSurfaceView {

    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() { return holder; }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        holder.surface = new Surface(new SurfaceTexture(0));
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        if (holder.surface == null) return;
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceDestroyed(holder);
        holder.surface.release();
        holder.surface = null;
    }

    private static class Holder extends FakeSurfaceHolder {
        private volatile Surface surface;

        @Override
        public Surface getSurface() { return surface; }
    }
}
