/*
 * Stand-in for CameraX's use-case base (CameraX is not served; a camera is a device): a use case is
 * bound to a lifecycle by ProcessCameraProvider.
 */
package androidx.camera.core;

public abstract class UseCase {
    boolean mBound;

    public boolean isBound() {
        return mBound;
    }

    public void setBound(boolean bound) {
        mBound = bound;
    }
}
