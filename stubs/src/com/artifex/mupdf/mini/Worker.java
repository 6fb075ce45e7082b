// Stand-in for MuPDF's viewer com.artifex.mupdf.mini.Worker: runs each task's work() on one
// background thread, in order, then its run() on the activity's main thread.
package com.artifex.mupdf.mini;

import android.app.Activity;

import java.util.concurrent.LinkedBlockingQueue;

public class Worker implements Runnable {

    public static abstract class Task implements Runnable {
        public void work() {
        }

        public void run() {
        }
    }

    private final Activity mActivity;
    private final LinkedBlockingQueue<Task> mQueue = new LinkedBlockingQueue<Task>();
    private Thread mThread;
    private volatile boolean mAlive;

    public Worker(Activity activity) {
        mActivity = activity;
    }

    public void start() {
        mAlive = true;
        mThread = new Thread(this, "mupdf-worker");
        mThread.setDaemon(true);
        mThread.start();
    }

    // As in MuPDF, the thread ends after the next task it takes, so a task added after stop() still runs.
    public void stop() {
        mAlive = false;
    }

    public void add(Task task) {
        mQueue.add(task);
    }

    @Override
    public void run() {
        while (mAlive) {
            try {
                final Task task = mQueue.take();
                task.work();
                mActivity.runOnUiThread(task);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }
}
