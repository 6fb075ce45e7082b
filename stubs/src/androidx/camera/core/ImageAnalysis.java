/*
 * Stand-in for CameraX's image-analysis use case (CameraX is not served; a camera is a device).
 */
package androidx.camera.core;

public class ImageAnalysis extends UseCase {
    public static final class Builder {
        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
