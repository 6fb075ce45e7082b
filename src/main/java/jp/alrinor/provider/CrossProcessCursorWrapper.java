/*
 * Lets any Cursor be handed out as a CrossProcessCursor. When the wrapped cursor already is one,
 * getWindow, fillWindow and onMove pass straight through to it. Otherwise there is no window of
 * its own, and fillWindow copies rows from this cursor into the caller's CursorWindow.
 */
package jp.alrinor.provider;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;

public class CrossProcessCursorWrapper extends CursorWrapper implements CrossProcessCursor {

	protected final Cursor mCursor;

    public CrossProcessCursorWrapper(Cursor cursor) {
        super(cursor);

        mCursor = cursor;
    }

    @Override
	public CursorWindow getWindow() {
        // Returns null when the wrapped cursor keeps no window of its own.
        return mCursor instanceof CrossProcessCursor ? ((CrossProcessCursor)mCursor).getWindow() : null;
    }

    @Override
	public void fillWindow(int position, CursorWindow window) {
        if (mCursor instanceof CrossProcessCursor) {
            ((CrossProcessCursor)mCursor).fillWindow(position, window);
        } else {
	        if (position < 0 || position > getCount()) {
	            return;
	        }
	        window.acquireReference();
	        try {
	            // Stepping to one row before the start lets the moveToNext loop begin exactly at
	            // position; for example, position 0 first moves to -1.
	            moveToPosition(position - 1);
	            window.clear();
	            window.setStartPosition(position);
	            int columnNum = getColumnCount();
	            window.setNumColumns(columnNum);
	            // Copying stops when the cursor runs out of rows or allocRow cannot add a row to
	            // the window; a failed put drops that partly filled row and skips its remaining
	            // columns.
	            while (moveToNext() && window.allocRow()) {
	                for (int columnIndex = 0; columnIndex < columnNum; columnIndex++) {
	                    // Every value is copied as text, whatever its column type.
	                    String field = getString(columnIndex);
	                    if (field != null) {
	                        if (!window.putString(field, getPosition(), columnIndex)) {
	                            window.freeLastRow();
	                            break;
	                        }
	                    } else {
	                        if (!window.putNull(getPosition(), columnIndex)) {
	                            window.freeLastRow();
	                            break;
	                        }
	                    }
	                }
	            }
	        } catch (IllegalStateException e){

	        } finally {
	            // Balances acquireReference even when copying throws.
	            window.releaseReference();
	        }
        }
    }

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		if (mCursor instanceof CrossProcessCursor) {
			return ((CrossProcessCursor)mCursor).onMove(oldPosition, newPosition);
		}
		// A plain cursor has no move hook, so every move is allowed.
		return true;
	}

}
