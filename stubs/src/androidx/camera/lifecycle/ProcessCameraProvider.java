/*
 * Stand-in for CameraX's camera provider (CameraX is not served; a camera is a device): getInstance
 * gives an already completed future; binding marks the use cases bound (a capture needs that) and
 * unbindAll clears them.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class ProcessCameraProvider {
    private static final ProcessCameraProvider sInstance = new ProcessCameraProvider();
    private final List<UseCase> mBound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return sInstance;
            }

            @Override
            public ProcessCameraProvider get(long timeout, TimeUnit unit) {
                return sInstance;
            }
        };
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        for (UseCase useCase : useCases) {
            useCase.setBound(true);
            mBound.add(useCase);
        }
    }

    public void unbindAll() {
        for (UseCase useCase : mBound) {
            useCase.setBound(false);
        }
        mBound.clear();
    }
}
