/*
 * Stand-in for CameraX's preview use case (CameraX is not served; a camera is a device): it keeps the
 * surface provider it is given; no frames are drawn.
 */
package androidx.camera.core;

public class Preview extends UseCase {
    private SurfaceProvider mSurfaceProvider;

    public void setSurfaceProvider(SurfaceProvider provider) {
        mSurfaceProvider = provider;
    }

    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
