/*
 * Shows a dialog of four labeled seek bars for the gain values stored under the keys eargain,
 * heargain, micgain and hmicgain in MotSettings' shared preferences. Each bar is a VolumePref
 * subclass. It turns its stored float string into a seek bar step when created and turns the step
 * back into a float string when saved. Subclasses set the range, step count, default and value
 * text. The two receive bars use RecvVolumePref_V3 when GlobalParam.isFirmType_V3() is true and
 * RecvVolumePref otherwise. onCreateDialogView must run before onDialogClosed, which writes all
 * four bars only when the dialog is confirmed.
 */
package jp.dranorel.preference.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

import jp.dranorel.GlobalParam;
import jp.dranorel.R;
import jp.dranorel.preference.MotSettings;

public class VolumePreference extends DialogPreference {
	
	/**
	 * Used as raw pixels for the dialog's side padding and for each bar's margins and label
	 * padding.
	 */
	private static final int LAYOUT_PADDING = 10;
	
	/**
	 * The bars are rebuilt on every onCreateDialogView, so each opening rereads the stored values;
	 * onDialogClosed reads these fields and needs them set.
	 */
	private VolumePref earGainBar;
	private VolumePref hearGainBar;
	private VolumePref micGainBar;
	private VolumePref hmicGainBar;
	protected Context mContext;
	protected static final String androidns = "http://schemas.android.com/apk/res/android";

	public VolumePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	@Override
	protected View onCreateDialogView() {
		

        // The firmware check changes only the receive bars: V3 uses 32 steps over 16 to 48, the
        // other uses 90 steps over 0.1 to 1.0. The send bars are the same in both cases.
        if (GlobalParam.isFirmType_V3()) {
			earGainBar = new RecvVolumePref_V3(mContext, "eargain",R.string.settings_eargain);
			hearGainBar = new RecvVolumePref_V3(mContext, "heargain",R.string.settings_heargain);
		}
        else
        {
        	earGainBar = new RecvVolumePref(mContext, "eargain",R.string.settings_eargain);
			hearGainBar = new RecvVolumePref(mContext, "heargain",R.string.settings_heargain);
        }
        micGainBar = new SendVolumePref(mContext, "micgain",R.string.settings_micgain);
		hmicGainBar = new SendVolumePref(mContext, "hmicgain",R.string.settings_hmicgain);
		
		LinearLayout layout = new LinearLayout(mContext);
		layout.setPadding(LAYOUT_PADDING,0,LAYOUT_PADDING,0);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Rows appear as ear, mic, hear, hmic, so each receive bar sits next to its send bar; this
		// is not the field order.
		layout.addView(earGainBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(micGainBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(hearGainBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(hmicGainBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		ScrollView mainScroll = new ScrollView(mContext);
		mainScroll.addView(layout);

        return mainScroll;
	}

	@Override
	protected void onDialogClosed(boolean result) {
		// Only a confirmed dialog writes; on cancel the preferences keep their old values and the
		// moved bars are dropped with the view.
		if (result) {
			earGainBar.saveValue();
			micGainBar.saveValue();
			hearGainBar.saveValue();
			hmicGainBar.saveValue();
		}
	}

	/**
	 * Vertical block of an optional title row with the current value, a seek bar, and low/high
	 * labels; progress 0..SeekBarMaxScale maps linearly onto MIN_VOLUME..MAX_VOLUME.
	 */
	private static abstract class VolumePref extends LinearLayout {
		protected final String mKey;
		private final float MAX_VOLUME;
		private final float MIN_VOLUME;
		protected final float DEFAULT_VOLUME;
		private final SeekBar mSeekBar;
		private final float oneScaleVal;
		private final TextView valueDisplay;
		
		private static final int leftMsgID = R.string.settings_volume_low;
		private static final int rightMsgID = R.string.settings_volume_high;
		
		public VolumePref(Context context,String key,int titleStrID, int SeekBarMaxScale, final float minVolume, final float maxVolume, float defaultVolume) {
			super(context);

			mKey = key;
			MAX_VOLUME = maxVolume;
			MIN_VOLUME = minVolume;
			DEFAULT_VOLUME = defaultVolume;

			Context mContext = getContext();
			
			// Value of one step: for 16..48 over 32 steps it is 1.0, and for 0.1..1.0 over 90
			// steps it is about 0.01.
			oneScaleVal = (maxVolume - minVolume) / SeekBarMaxScale;
			
			valueDisplay = new TextView(mContext);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.setMargins(LAYOUT_PADDING, 0, LAYOUT_PADDING, 0);
			setOrientation(VERTICAL);
			
			// タイトル
			if (titleStrID > 0){
				TextView mTitle = new TextView(mContext);
				mTitle.setText(titleStrID);
				mTitle.setTextColor(Color.WHITE);
				
				// getValue and toDispVolume run here in the superclass constructor, so subclass
				// overrides are called before subclass constructors finish; they rely only on
				// static constants and fields assigned above.
				valueDisplay.setText("[ " + toDispVolume(getValue()) + " ]");
				valueDisplay.setGravity(Gravity.RIGHT);
				
				LinearLayout titleLayout = new LinearLayout(mContext);
				titleLayout.setOrientation(HORIZONTAL);
				titleLayout.addView(mTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				titleLayout.addView(valueDisplay, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				this.addView(titleLayout, lp);
			}
			// シークバー
			mSeekBar = new SeekBar(mContext);
			mSeekBar.setMax(SeekBarMaxScale);
			// SeekBar clamps progress to 0..max, so a stored value outside the range shows as the
			// nearest end.
			mSeekBar.setProgress(getValue());
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					float fVal = scale2float(progress);
					// Only the label follows the thumb; the preference is written later by
					// saveValue.
					valueDisplay.setText("[ " + toDispVolume(progress) + " ]");
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			this.addView(mSeekBar, lp);
			// 小大
			TextView mLeftMsg = new TextView(mContext);
			mLeftMsg.setText(leftMsgID);
			TextView mRightMsg = new TextView(mContext);
			mRightMsg.setText(rightMsgID);
			mRightMsg.setGravity(Gravity.RIGHT);
			
			LinearLayout msgLayout = new LinearLayout(mContext);
			msgLayout.setOrientation(HORIZONTAL);
			msgLayout.setPadding(LAYOUT_PADDING, 0, LAYOUT_PADDING, LAYOUT_PADDING);
			msgLayout.addView(mLeftMsg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			msgLayout.addView(mRightMsg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			addView(msgLayout, lp);
		}

		/**
		 * 指定のfloat値を小数点2桁までの文字列に変換。
		 * @param targetValue ターゲット
		 * @return　小数点短桁文字列
		 */
		protected String float2volStr(float targetValue) {
			// Uses a dot as decimal mark whatever the device locale, so Float.valueOf can read the
			// stored value back; at most two decimals and no forced zeros: 0.55 gives "0.55" and
			// 20.0 gives "20".
			NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
			nf.setMinimumFractionDigits(0);
			nf.setMaximumFractionDigits(2);
			return nf.format(targetValue);
		}
		/**
		 * プログレスから実際の値を計算
		 * @param progress SeekBarのプログレス
		 * @return　実際の割り合い値
		 */
		protected float scale2float(int progress) {
	        // Example: RecvVolumePref progress 45 gives 45 * 0.01 + 0.1 = 0.55, and a 16..48 bar
	        // at progress 16 gives 32.
	        return progress * oneScaleVal + MIN_VOLUME;
		}
		/**
		 * 指定の値からprogressを計算する。
		 * @param value 値
		 * @return progresss
		 */
		protected int float2scale(float value) {
			// Rounds to the nearest step so float error in oneScaleVal cannot drop a step: 0.55
			// gives (0.55 - 0.1) / 0.01 = 45.
			return Math.round((value - MIN_VOLUME) / oneScaleVal);
		}
		/**
		 * プリファレンスに保存されている値を取得
		 * @return 保存値に対応するprogress
		 */
		protected int getValue() {
			// A missing key falls back to DEFAULT_VOLUME as text, such as "1.0" for
			// RecvVolumePref, which gives progress 90. A stored string that Float.valueOf cannot
			// parse throws NumberFormatException out of the constructor.
			return float2scale(Float.valueOf(MotSettings.getSharedPreferences().getString(mKey, "" + DEFAULT_VOLUME)));
		}
		
		/**
		 * プリファレンスに設定値を保存する
		 * @param progress SeekBarのプログレス
		 */
		protected void setValue(int progress) {
			SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
			float fVal = scale2float(progress);
			// Stored as text via float2volStr so getValue can parse it back; progress 45 is stored
			// as "0.55".
			String convTxt = float2volStr(fVal);
			editor.putString(mKey, convTxt);
			// apply updates the in-memory preferences at once and writes to disk in the
			// background.
			editor.apply();
		}
		
		/**
		 * Called by onDialogClosed for a confirmed dialog.
		 */
		public void saveValue() {
			setValue(mSeekBar.getProgress());
		}
		
		/**
		 * シークバーのprogressから表示用ボリュームを取得する。
		 * @return　表示用ボリューム文字列
		 */
		abstract protected String toDispVolume(int progress);
	}
	
	private static class RecvVolumePref extends VolumePref {
		public RecvVolumePref(Context context, String key,int titleStrID) {
			// 90 steps from 0.1 to 1.0, with default 1.0 at the rightmost step, 90.
			super(context, key,titleStrID,90, 0.1f, 1.0f, 1.0f);
		}
		protected String toDispVolume(int progress) {
			float fConv = scale2float(progress);
			// Shown tenfold, so the range reads 1 to 10; progress 45 (0.55) shows "5.5".
			fConv = fConv * 10;
			return float2volStr(fConv);
		}
	}
	
	private static class RecvVolumePref_V3 extends VolumePref {
		private static final float CENTER_VOLUME = 32f;
		public RecvVolumePref_V3(Context context, String key,int titleStrID) {
			// 32 steps of 1.0 from 16 to 48, with the default 32 at the middle step, 16.
			super(context, key,titleStrID,32, 16.0f, 48.0f, 32.0f);
		}
		protected String toDispVolume(int progress) {
			// Shown relative to 32 with an explicit sign: progress 0 (16) shows "-16", progress 16
			// shows "+0", and progress 20 shows "+4".
			float fConv = scale2float(progress) - CENTER_VOLUME;
			if (fConv >= 0)
				return "+" + float2volStr(fConv);
			else
				return float2volStr(fConv);
		}
		/**
		 * プリファレンスに保存されている値を取得
		 * @return 保存値に対応するprogress
		 */
		protected int getValue() {
			// Same lookup and default as VolumePref.getValue.
			return float2scale(Float.valueOf(MotSettings.getSharedPreferences().getString(mKey, "" + DEFAULT_VOLUME)));
		}
		
		/**
		 * 指定の値からprogressを計算する。
		 * @param val 値
		 * @return progress
		 */
		protected int float2scale(float val) {
			return super.float2scale(val);
		}
	}

	private static class SendVolumePref extends VolumePref {
		private static final float CENTER_VOLUME = 32f;
		public SendVolumePref(Context context, String key,int titleStrID) {
			// Same 16..48 range as the V3 receive bar, but the default 20 is progress 4 and shows
			// "-12db".
			super(context, key,titleStrID,32, 16.0f, 48.0f, 20.0f);
		}
		
		protected String toDispVolume(int progress) {
			if (progress == 0) {
				// Step 0 stands for silence and shows the silent text instead of "-16db".
				return getContext().getString(R.string.settings_sipringtone_silent);
			} else {
				float fConv = scale2float(progress) - CENTER_VOLUME;
				if (fConv >= 0)
					return "+" + float2volStr(fConv) + "db";
				else
					return float2volStr(fConv) + "db";
			}
		}
		/**
		 * プリファレンスに保存されている値を取得
		 * @return 保存値に対応するprogress
		 */
		protected int getValue() {
			float vol = Float.valueOf(MotSettings.getSharedPreferences().getString(mKey, "" + DEFAULT_VOLUME));
			// A stored 0 is the silence marker written by setValue and maps straight to step 0.
			if (vol == 0) {
				return 0;
			}else {
				return float2scale(vol);
			}
		}
		
		/**
		 * 指定の値からprogressを計算する。
		 * @param value 値
		 * @return progresss
		 */
		protected int float2scale(float value) {
			// Keeps 0 at step 0 instead of (0 - 16) / 1 = -16.
			if (value == 0)
				return 0;
			else
				return super.float2scale(value);
		}
		
		/**
		 * プリファレンスに設定値を保存する
		 * @param progress SeekBarのプログレス
		 */
		@Override
		protected void setValue(int progress) {
			// Writes the literal "0" instead of scale2float(0), which would store "16", so reading
			// it back goes through the zero checks above.
			if (progress == 0) {
				SharedPreferences.Editor editor = MotSettings.getSharedPreferences().edit();
				editor.putString(mKey, "0");
				editor.apply();
			}else {
				super.setValue(progress);
			}
		}
	}
}
