/*
 * Static helpers that each make one platform or library call: building a surface transaction, a
 * named sync group or an incomplete future, reading a per-class value, or setting gesture
 * exclusion areas on a time bar.
 */
package androidx.tracing;

import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static /* synthetic */ SurfaceSyncGroup m(String s) {
        return new SurfaceSyncGroup(s);
    }

    /**
     * ClassValue computes the value for a class on its first lookup and returns the stored value
     * afterwards.
     */
    public static /* synthetic */ Object m(java.lang.ClassValue classValue, Class cls) {
        return classValue.get(cls);
    }

    public static /* synthetic */ CompletableFuture m_2() {
        return new CompletableFuture();
    }

    /**
     * The given rectangles replace any exclusion rectangles set earlier.
     */
    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
