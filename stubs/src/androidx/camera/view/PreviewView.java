/*
 * Stand-in for CameraX's preview view (CameraX is not served; a camera is a device): a plain dark
 * view that keeps its modes and hands out a surface provider.
 */
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode { PERFORMANCE }

    public enum ScaleType { FILL_CENTER, FIT_CENTER }

    private ImplementationMode mImplementationMode = ImplementationMode.PERFORMANCE;
    private ScaleType mScaleType = ScaleType.FILL_CENTER;
    private final Preview.SurfaceProvider mSurfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setImplementationMode(ImplementationMode mode) {
        mImplementationMode = mode;
    }

    public void setScaleType(ScaleType scaleType) {
        mScaleType = scaleType;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return mSurfaceProvider;
    }
}
