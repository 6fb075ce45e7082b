/*
 * Passes messages to a weakly held parent that implements OnHandleFragmentMessageLisener, holding
 * them back while paused. Messages arriving while paused are copied into a queue and sent again on
 * resume; destroy drops the queue and the parent, so later messages reach nobody.
 */
package jp.dranorel.activity;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FragmentHandler extends Handler {

    public interface OnHandleFragmentMessageLisener {
        public abstract void onHandleFragmentMessageReceived(Message msg);
    }

    private WeakReference<Object> parent;
    private final List<Message> mMessageQueue = new ArrayList<>();
    private boolean isPaused = false;

    public FragmentHandler(Object parent) {
        this.parent = new WeakReference<>(parent);
    }

    protected void resume() {
        this.isPaused = false;

        synchronized (mMessageQueue) {
            for (Message msg : mMessageQueue) {
                // Resent messages pass through the looper again, so a pause before they arrive
                // queues them once more.
                sendMessage(msg);
            }
            mMessageQueue.clear();
        }
    }

    protected void pause() {
        this.isPaused = true;
    }

    protected void destroy() {
        synchronized (mMessageQueue) {
            mMessageQueue.clear();
        }
        parent = null;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (isPaused) {
            if (storeMessage(msg)) {
                // A copy is kept because the looper recycles the original once handleMessage
                // returns.
                Message copiedMsg = new Message();
                copiedMsg.copyFrom(msg);
                synchronized (mMessageQueue) {
                    mMessageQueue.add(copiedMsg);
                }
            }
        } else {
            if (parent != null && parent.get() instanceof OnHandleFragmentMessageLisener) {
                ((OnHandleFragmentMessageLisener) parent.get()).onHandleFragmentMessageReceived(msg);
            }
        }
    }

    /**
     * Subclasses can return false to drop a message instead of queueing it while paused.
     */
    protected boolean storeMessage(Message msg) {
        return true;
    }
}
