/*
 * Builds and drives a grid of park-key buttons inside a table layout. The constructor inflates the
 * park_key layout and, when GlobalParam.KEY_COUNT is positive, fills its parkkey_tbl table through
 * initParkKey, which creates the buttons with createParkKeys and lays them out row by row. The
 * parkKeys array is the state all other methods share, and the methods that use it skip their work
 * when it is null. Status updates from setPark are posted to mHandler so setParkStatus runs on the
 * thread that created the view. Keys are addressed 1-based by number but stored 0-based.
 */
package jp.dranorel.sipua.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import jp.dranorel.GlobalParam;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;

public class ParkKeyTable extends TableLayout {

	private Context mContext;
	private ParkKeyButton[] parkKeys = null;

	private static final int MSG_PARK = 1;

	public ParkKeyTable(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater factory = LayoutInflater.from(context);
		LinearLayout view = (LinearLayout)factory.inflate(R.layout.park_key, this, true);
    	if(GlobalParam.KEY_COUNT > 0) parkKeys = initParkKey(context, this.findViewById(R.id.parkkey_tbl));
    }

    /**
     * Public and static, it takes any view and returns null without touching it when the view is
     * not a TableLayout or there are no keys. Rows hold 3 keys in portrait and 6 in landscape, and
     * only KEY_COUNT / column full rows are built, so KEY_COUNT 12 gives 4 rows of 3 in portrait
     * and 2 rows of 6 in landscape.
     */
    public static ParkKeyButton[] initParkKey(Context context, View row) {
    	if (!(row instanceof TableLayout)) return null;
    	TableLayout parkKeyTable = (TableLayout)row;
    	if(GlobalParam.KEY_COUNT > 0) {
    		ParkKeyButton[] parkKeys = createParkKeys(context);
    		int column = 3;
    		// Reads two theme dimensions: divider_top becomes the left and right margin of every
    		// button and buttom_margin the bottom margin of every row, and the TypedArray is
    		// recycled once both are read.
    		TypedArray ta = context.obtainStyledAttributes(null, R.styleable.CustomTheme);
    		// attribute indices within CustomTheme
    		int divider_top = (int)ta.getDimension(400, 0);
    		int buttom_margin = (int)ta.getDimension(402, 0);
    		LayoutParams rowParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
    		rowParams.setMargins(0, 0, 0, buttom_margin);
    		// Width 0 with weight 1 makes the buttons in a row share its width equally.
    		TableRow.LayoutParams buttonParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT);
    		buttonParams.setMargins(divider_top, 0, divider_top, 0);
    		buttonParams.weight = 1.0f;
    		ta.recycle();

    		if (GlobalParam.useLandscapeScreen ()) column = 6;
    		int lines = GlobalParam.KEY_COUNT / column;
    		for (int i = 0; i < lines; i++) {
    			TableRow tableRow = new TableRow(context);
    			tableRow.setGravity(Gravity.CENTER);
    			// The lower half of the rows is hidden unless line keys are enabled; with 4 rows,
    			// lines / 2 is 2, so rows 2 and 3 are GONE.
    			if (i >= lines / 2 && !SipdroidEngine.isLinekeyEnabled)
    				tableRow.setVisibility(View.GONE);
    			for (int j = 0; j < column; j++) {
    				// Keys fill rows left to right at index i * column + j, so in portrait row 1,
    				// column 2 holds key index 5.
    				tableRow.addView(parkKeys[i * column + j], buttonParams);
    			}
    			parkKeyTable.addView(tableRow, rowParams);
    		}
    		return parkKeys;
    	} else {
    		return null;
    	}
    }

	/**
	 * Each button gets its 0-based index, the parkkey_btn_style attribute and the drawable found
	 * at the matching theme index, and starts idle; the drawable table has 12 entries, one per key
	 * index.
	 */
	private static ParkKeyButton[] createParkKeys(Context parent) {
		ParkKeyButton[] parkKeys = new ParkKeyButton[GlobalParam.KEY_COUNT];
		TypedArray ta = parent.obtainStyledAttributes(null, R.styleable.CustomTheme);
		// attribute indices of the key drawables within CustomTheme
		final int[] parkKeyDrawables = new int[] {
			382, 383, 384, 385, 386, 387, 388, 389, 390, 391, 392, 393
		};
	    for (int i = 0; i < GlobalParam.KEY_COUNT; i++) {
	        parkKeys[i] = new ParkKeyButton(i, parent, null, R.attr.parkkey_btn_style);
	        parkKeys[i].setImageResource(ta.getResourceId(parkKeyDrawables[i], 0));
	        parkKeys[i].setIdle();
	    }
	    ta.recycle();
	    return parkKeys;
	}

	/**
	 * Shows the table, and when the UA state is idle and the table sits in a CallScreen, also
	 * disables every key.
	 */
	public void open() {
		setVisibility(VISIBLE);
		if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE) && mContext instanceof CallScreen && parkKeys != null) {
			for(ParkKeyButton button:parkKeys) { button.setEnabled(false); }
		}
	}

	public void close() {
		setVisibility(GONE);
	}

	/**
	 * Simulates a tap on a 0-based key, only when the index is in range and the button reports
	 * isUsable; anything else is ignored.
	 */
	public void pushButton(int whichButton){
		if(null == parkKeys) return;
		if(whichButton >= 0 && whichButton < GlobalParam.KEY_COUNT) {
			if (parkKeys[whichButton].isUsable()) {
				parkKeys[whichButton].performClick();
			}
		}
	}

	/**
	 * Takes a 1-based key number, so keyNum 1 updates parkKeys[0]; 0 and numbers above KEY_COUNT
	 * are ignored.
	 */
	public void setParkStatus(int keyNum, int status) {
		if(null == parkKeys) return;
		if(keyNum>=1 && keyNum<=GlobalParam.KEY_COUNT) {
			ParkKeyButton btn = parkKeys[keyNum-1];
			if(btn != null) btn.setStatus(status);
		}
	}

	/**
	 * Passes the enabled state on to every key as well as to the table itself.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if(parkKeys != null)
			for(ParkKeyButton btn:parkKeys) { btn.setEnabled(enabled); }
	}

	public void parkKeyLockOff() {
		if(parkKeys != null)
			for(ParkKeyButton btn:parkKeys) { if(btn != null) btn.lockOff(); }
	}

	/**
	 * Resets every key to status 0, one of the two values isHeld treats as not held.
	 */
	public void setAllKeysIdle() {
		if(parkKeys != null)
			for(ParkKeyButton btn:parkKeys) { if(btn != null) btn.setStatus(0); }
	}

	/**
	 * Runs setParkStatus with the key number from arg1 and the status from arg2 on the Looper this
	 * Handler was bound to, the thread that constructed the table.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_PARK:
					setParkStatus(msg.arg1, msg.arg2);
					break;
			}
		}
	};

	/**
	 * Posts instead of calling setParkStatus directly, so callers on other threads never touch the
	 * buttons; nothing is posted when there are no keys.
	 */
	public void setPark(int keyNum, int parkStatus) {
		if(GlobalParam.KEY_COUNT > 0) {
			Message msg = mHandler.obtainMessage(MSG_PARK, keyNum, parkStatus);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Finds the first key whose LineKey settings mark it as a line key named "L" + lineNo; for
	 * example, lineNo "2" matching a key at index 3 configured as "L2" gives key number 4. When
	 * nothing matches, keyNum stays 0, which setParkStatus ignores.
	 */
	public void setPark(String lineNo, int parkStatus) {
		int keyNum = 0;
		if(null != parkKeys) {
			for(int i=0; i<parkKeys.length; i++) {
				if(null != parkKeys[i]) {
					if(MotSettings.Phone.LineKey.isType_Line(i)) {
						if(MotSettings.Phone.LineKey.getLineNo(i).equals("L" + lineNo)) {
							keyNum = i+1;
							break;
						}
					}
				}
			}
			if(keyNum > GlobalParam.KEY_COUNT) keyNum = 0;
		}
		setPark(keyNum, parkStatus);
	}

	/**
	 * Runs the same search as setPark(String) but returns the 1-based key number, or 0 when no
	 * line key matches or there are no keys.
	 */
	public int getKeyNo(String lineNo) {
		if(null != parkKeys) {
			for(int i=0; i<parkKeys.length; i++) {
				if(null != parkKeys[i]) {
					if(MotSettings.Phone.LineKey.isType_Line(i)) {
						if(MotSettings.Phone.LineKey.getLineNo(i).equals("L" + lineNo)) {
							if(i+1 <= GlobalParam.KEY_COUNT) return i+1;
						}
					}
				}
			}
		}
		return 0;
	}

	/**
	 * True as soon as any key has a status other than 0 or 9.
	 */
	public boolean isHeld() {
		if(parkKeys != null)
			for(ParkKeyButton btn : parkKeys) {
				if(btn.getStatus() != 0 && btn.getStatus() != 9)
					return true;
			}
		return false;
	}
}
