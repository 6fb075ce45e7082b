/*
 * Stand-in for CameraX's capture error (CameraX is not served; a camera is a device).
 */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
