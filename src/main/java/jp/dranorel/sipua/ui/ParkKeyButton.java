/*
 * An image button for one configured key, chosen by index from settings as either a line key or a
 * park key. Its status picks the background and decides what a click sends. A click builds the
 * park URL from the active UA's account server, then sends lineOn, lineOff, callPark or parkPickup
 * and shows STATE_TRYING meanwhile. While in STATE_TRYING clicks do nothing; setIdle restores the
 * idle look and clickability.
 */
package jp.dranorel.sipua.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import jp.dranorel.CallUtils;
import jp.dranorel.LogUtils;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.R;
import jp.dranorel.sipua.SipdroidEngine;
import jp.dranorel.sipua.UserAgent;
import jp.dranorel.sipua.phone.CallConnectionManager;

/**
 * 拡張ボタン情報
 */
public class ParkKeyButton extends ImageButton {
	
	public static final int STATE_IDLE 		= 0;	// アイドル	　	灰色
	public static final int STATE_REDON 	= 1;	// 赤消灯		 	赤
	public static final int STATE_GREON 	= 2;	// 緑点灯		 	緑
	public static final int STATE_REDBLINK 	= 3;	// 赤点滅　		赤茶
	public static final int STATE_GREBLINK 	= 4;	// 緑点滅　		緑茶（ハッチング）
	public static final int STATE_TRYING 	= 9;	// 送信中　　	グレー（淡色）
	
	private int idx;
	private boolean isLineKey = false;	// 外線発着信キー
	/**
	 * 外線番号
	 */
	private String lineNo;
	/**
	 * 電話番号
	 */
	private String lineTelNum;
	/**
	 * Park key number, placed between the park prefix and the server in url.
	 */
	private String keyNo;
    /**
     * URI
     */
    private String url;

    /**
     * 着信メロディ
     */
    private String alertUrl;

    /**
     * ステータス
     * @see #STATE_IDLE
     * @see #STATE_REDON
     * @see #STATE_GREON
     * @see #STATE_REDBLINK
     * @see #STATE_GREBLINK
     * @see #STATE_TRYING
     */
    protected int status=STATE_IDLE;

    /**
     * Background resource ids read from the theme; a missing attribute gives 0.
     */
    private final int inactiveResID;
	private final int activeRdResID;
	private final int activeGrResID;
	private final int activeRdBrResID;
	private final int activeGrBrResID;


	/**
	 * Settings for btnIdx are read once here, so later settings changes are not seen by this
	 * button.
	 */
	public ParkKeyButton( final int btnIdx, Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		idx = btnIdx;

		isLineKey = MotSettings.Phone.LineKey.isType_Line(btnIdx);
		lineNo = MotSettings.Phone.LineKey.getLineNo(btnIdx);
		lineTelNum = MotSettings.Phone.LineKey.getLineTelNum(btnIdx);
		keyNo = MotSettings.Phone.LineKey.getParkKeyNo(btnIdx);
		alertUrl = MotSettings.Phone.LineKey.getLineRingtone(btnIdx);
		
    	TypedArray themeResources = context.obtainStyledAttributes(null, R.styleable.CustomTheme);
		inactiveResID = themeResources.getResourceId(R.styleable.CustomTheme_ifc_key_inactive, 0);
		activeRdResID = themeResources.getResourceId(R.styleable.CustomTheme_ifc_key_on_rd, 0);
		activeGrResID = themeResources.getResourceId(R.styleable.CustomTheme_ifc_key_on_gr, 0);
		activeRdBrResID = themeResources.getResourceId(R.styleable.CustomTheme_ifc_key_blink_rd, 0);
		activeGrBrResID = themeResources.getResourceId(R.styleable.CustomTheme_ifc_key_blink_gr, 0);
    	themeResources.recycle();

		this.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
					// The primary UA is preferred and the secondary is the fallback; without an
					// account type the click does nothing.
					SipdroidEngine engine = Receiver.engine();
					if (engine != null)
					{
						UserAgent ua = engine.getActivePrimaryUa();
						if (ua == null) {
							ua = engine.getActiveSecondaryUa();
						}
						CallConnectionManager.setLastUseUa(ua);
						MotSettings.Phone.AccountType accountType = null;
						if (ua != null && ua.getUaProfile() != null) {
							accountType = ua.getUaProfile().getAccountType();
						}
						if (accountType == null) {
							return;
						}
						final String prefix = SipdroidEngine.parkPrefix;
						final String server = MotSettings.Phone.getServerAddr(accountType);
						// Rebuilt on every click so park and pickup use the current server, e.g.
						// keyNo "3" gives parkPrefix + "3@" + server.
						url = prefix + keyNo + "@" + server;

						int state = getStatus();

						LogUtils.put("SIP", "onClick Park #" + btnIdx + ": state=" + state);

						if (state == ParkKeyButton.STATE_TRYING) {
							return;
						} else if (!isLineKey) {
							// 駐車には状態チェックなし
							parkCmd(ParkKeyButton.STATE_GREON);
						} else {
							final int state2 = getStatus();
							switch (state2) {
								case ParkKeyButton.STATE_GREON:
									// During a call a green line key parks the call; otherwise
									// lineCmd sees a non-idle status and sends lineOff.
									if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)) {
										lineHold(ParkKeyButton.STATE_GREBLINK);
									} else {
										lineCmd(ParkKeyButton.STATE_GREON);
									}
									break;

								case ParkKeyButton.STATE_REDBLINK:
								case ParkKeyButton.STATE_GREBLINK:
									// A blinking line key is picked up only while the call UA is
									// idle; otherwise the click does nothing.
									if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE)) {
										// IDLE かつ 着信を含む状態.
										linePick(ParkKeyButton.STATE_GREON);
									}
									break;

								case ParkKeyButton.STATE_IDLE:
								case ParkKeyButton.STATE_REDON:
								default:
									// IDLE leads to lineOn, while REDON and other values reach
									// lineCmd's else branch and send lineOff.
									lineCmd(ParkKeyButton.STATE_GREON);
									break;
							}
						}
					} }
		} );

	}
	
	public ParkKeyButton( int btnIdx, Context context, AttributeSet attrs) {
		this(btnIdx, context, attrs, 0);
	}

	public void setIdle() {
		setStatus(STATE_IDLE);
		lockOff();
	}
	
	public void lockOff() {
		setClickable(true);
	}
    
    /**
     * ステータス取得
     */
    public int getStatus() {
    	return status;
    }
    
	/**
     * ステータス設定
     */
	public void setStatus(int s) {
		// The background is cleared first, so a status value not listed below leaves no
		// background; TRYING shares the red look.
		status = s;
		
		setBackgroundResource(0);

		switch (s) {
		case STATE_GREON:
			setBackgroundResource(activeGrResID);
			break;
		case STATE_TRYING:
		case STATE_REDON:
			setBackgroundResource(activeRdResID);
			break;
		case STATE_IDLE:
			setBackgroundResource(inactiveResID);
			break;
		case STATE_REDBLINK:
			setBackgroundResource(activeRdBrResID);
			break;
		case STATE_GREBLINK:
			setBackgroundResource(activeGrBrResID);
			break;
		}
	}

	/**
	 * 操作可能な状態かを返す.
	 */
	boolean isUsable()
	{
		if(!isShown())
		{
			return false;
		}
		else if(getStatus() == ParkKeyButton.STATE_TRYING)
		{
			return false;
		}
		else if (CallConnectionManager.getMotCallUa() == null)
		{
			return false;
		}
		else if(!isLineKey)
		{
			// A park key is usable exactly when one of these holds: the key is non-idle, or a call
			// is in progress. An idle key during a call can park and a non-idle key with no call
			// can pick up; the other two pairs give false.
			return (getStatus() != ParkKeyButton.STATE_IDLE || CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)) &&
					(getStatus() == ParkKeyButton.STATE_IDLE || !CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL));
		}
		else
		{
			final int state = getStatus();
			// Mirrors onClick: a blinking line key is usable only while the call UA is idle.
			if( state == ParkKeyButton.STATE_REDBLINK || state == ParkKeyButton.STATE_GREBLINK)
			{
				if(!CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_IDLE))
				{
					return false;
				}
			}

			return true;

		}
	}
	
	/**
	 * Only an IDLE key with a non-IDLE target sends lineOn; every other pair sends lineOff.
	 */
	private void lineCmd(int newState) {
		if (CallConnectionManager.getMotCallUa() == null) return;
		// 新しい状態の送信要求に対して

		if (getStatus() == ParkKeyButton.STATE_IDLE && newState != ParkKeyButton.STATE_IDLE) {
			// 無和音なら発信
			setStatus(STATE_TRYING); // 送信中表示
			CallUtils.lineOn(lineNo);
		}
		else {
			// 有和音なら切断
			setStatus(STATE_TRYING); // 送信中表示
            CallUtils.lineOff(lineNo);
		}		
	}

	private void lineHold(int newState) {		
		if (CallConnectionManager.getMotCallUa() == null) return;
		// 新しい状態の送信要求に対して
        // 駐車要求
        setStatus(STATE_TRYING); // 送信中表示
        CallUtils.callPark(url);
	}

	private void linePick(int newState) {		
		if (CallConnectionManager.getMotCallUa() == null) return;
		// 新しい状態の送信要求に対して
        // パーキング要求
        setStatus(STATE_TRYING); // 送信中表示
        CallUtils.parkPickup(url);
	}

	private void parkCmd(int newState) {
		if (CallConnectionManager.getMotCallUa() == null) return;
		// 新しい状態の送信要求に対して
		
		LogUtils.put("SIP", "parkCmd(Park #" + idx + "): state=" + getStatus() + " => " + newState + ", callStat=" + CallConnectionManager.getMotCallUaState());
		
		// Parking from an idle key needs a call in progress, and picking up from a non-idle key
		// needs no call. Unlike the line commands, both also disable clicks until lockOff or
		// setIdle.
		if (getStatus() == ParkKeyButton.STATE_IDLE && newState != ParkKeyButton.STATE_IDLE) {
			// 無和音なら
			if (!CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)) return;
			// 通話中なら駐車要求
			setStatus(STATE_TRYING); // 送信中表示
			setClickable(false);
            CallUtils.callPark(url);
		}
		else {
			// 有和音なら
			if (CallConnectionManager.isMotCallUaState(UserAgent.UA_STATE_INCALL)) return;

            // アイドルならパーキング要求
			setStatus(STATE_TRYING); // 送信中表示
			setClickable(false);
            CallUtils.parkPickup(url);
		}
	}
}
