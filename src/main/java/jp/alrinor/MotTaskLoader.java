package jp.alrinor;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Provides arbitrary data for Loader.
 * {@code onReset} sets the data object to null.
 * @param <D> type of data object
 */
public abstract class MotTaskLoader<D> extends AsyncTaskLoader<D>{

    /**
     * Provides callback methods when loader state changed.
     */
    public interface Callbacks {
        /**
         * Called when this loader force cancel.
         * @param loader cancel loader
         */
        public void onCancelLoader(MotTaskLoader<?> loader);
    }

    /** arbitrary data object. */
    private D data;

    /** callback method receiver. */
    protected Callbacks callbacks = null;

    /** is this loader canceled. */
    private boolean isCanceled = false;

    /**
     * Instantiates a new MotTaskLoader with the context.
     * @param context mainly, activity
     */
    public MotTaskLoader(Context context) {
        super(context);
        // A context that implements Callbacks is registered automatically; setCallbacks can
        // replace it.
        if(context instanceof Callbacks){
            callbacks = (Callbacks)context;
        }
    }

    /**
     * Sets callbacks object.
     * @param callbacks Callbacks implement class
     */
    public void setCallbacks(Callbacks callbacks){
        this.callbacks = callbacks;
    }

    @Override
    public void deliverResult(D data) {
        // Results arriving after reset are dropped and not cached.
        if (isReset()) {
            if (data instanceof Cursor) {
                ((Cursor) data).close();
            }
            return;
        }
        D oldData = this.data;
        this.data = data;
        super.deliverResult(data);
        if (oldData instanceof Cursor && oldData != data && !((Cursor) oldData).isClosed()) {
            ((Cursor) oldData).close();
        }
    }

    @Override
    protected void onStartLoading(){
        // Cached data is delivered at once. A new load runs only if content changed or nothing is
        // cached.
        if(data != null){
            deliverResult(data);
        }
        if(takeContentChanged() || data == null){
            isCanceled = false;
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading(){
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The load is stopped before the data is released. A cached Cursor is closed here because
        // the loader holds the last delivered one.
        onStopLoading();

        if (data instanceof Cursor) {
            ((Cursor) data).close();
        }
        data = null;
    }

    @Override
    public boolean cancelLoad() {
        // The callback fires only when a load was actually cancelled; the method then returns
        // true.
        if(super.cancelLoad()){
            isCanceled = true;
            if(callbacks != null){
                callbacks.onCancelLoader(this);
            }
            return isCanceled;
        }
        return false;
    }

    public boolean isCanceled(){
        return isCanceled;
    }

    /**
     * cancel load, do nothing in this class.
     * override this method for when implemented canceled.
     * @param data cancelled data
     */
    @Override
    public void onCanceled(D data){
        super.onCanceled(data);
    }
}
