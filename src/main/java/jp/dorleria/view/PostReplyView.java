/*
 * Reply composer bar that inflates its own layout and sends user actions to the hosting activity
 * when that activity implements WallActivityListener. A more/close button toggles a menu panel;
 * its buttons send their WallMenuView.Menu tag, and the send button passes the typed text together
 * with the message being replied to, which is set through setMessage(). Visibility of the view
 * itself is the open or closed state.
 */
package jp.dorleria.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.dorleria.WallActivityListener;
import jp.dorleria.couchdb.model.Message;
import jp.dranorel.R;

/*
    返信投稿用のビューです。
 */
public class PostReplyView extends LinearLayout implements View.OnClickListener {

	/**
	 * Message being replied to; it is passed with every send and is the source of getMessageId().
	 */
	private Message mMessage;
	private View mBtnSend;
	private EditText mEtMessage;

	private ImageView mBtnClose;

	private View mMenuView;
	private View mBtnCamera, mBtnGallery, mBtnVideo, mBtnEmoticon, mBtnLocation, mBtnVoice;

	/**
	 * Stays null when the context does not implement WallActivityListener, and then send and menu
	 * taps do nothing except clear the text.
	 */
	private WallActivityListener mListener = null;

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private int mBottomFieldVisibility = View.VISIBLE;	// 画面下部のエディットフィールド

	public PostReplyView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (context instanceof WallActivityListener) {
			mListener = (WallActivityListener)context;
		}
		LayoutInflater.from(context).inflate(R.layout.motcha_post_reply_view, this, true);

		initViews();
	}

	private void initViews() {

		mBtnClose		= (ImageView)findViewById(R.id.btnClosePostView);
		mBtnSend		= findViewById(R.id.btnPostMsg);
		mEtMessage		= (EditText)findViewById(R.id.etMessage);
		mMenuView		= findViewById(R.id.tlMenuTable);

		mBtnCamera		= findViewById(R.id.btnCamera);
		mBtnGallery		= findViewById(R.id.btnGallery);
		mBtnVideo		= findViewById(R.id.btnVideo);
		mBtnEmoticon	= findViewById(R.id.btnEmoticon);
		mBtnLocation	= findViewById(R.id.btnLocation);
		mBtnVoice		= findViewById(R.id.btnRecord);

		// Each menu button carries its Menu value as a tag, which onClick() reads to tell which
		// one was tapped.
		mBtnCamera.setTag(WallMenuView.Menu.CAMERA);
		mBtnGallery.setTag(WallMenuView.Menu.GALLERY);
		mBtnVideo.setTag(WallMenuView.Menu.VIDEO);
		mBtnEmoticon.setTag(WallMenuView.Menu.EMOTICON);
		mBtnLocation.setTag(WallMenuView.Menu.LOCATION);
		mBtnVoice.setTag(WallMenuView.Menu.VOICE);

		mBtnClose.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);

		mBtnCamera.setOnClickListener(this);
		mBtnGallery.setOnClickListener(this);
		mBtnVideo.setOnClickListener(this);
		mBtnEmoticon.setOnClickListener(this);
		mBtnLocation.setOnClickListener(this);
		mBtnVoice.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The close button only toggles the menu panel; it does not hide the reply view itself.
		if (v.equals(mBtnClose)) {
			if (mMenuView.getVisibility() == View.VISIBLE) {
				setMenuViewVisible(false);
			} else {
				setMenuViewVisible(true);
			}
		} else if (v.equals(mBtnSend)) {
			String msg = mEtMessage.getText().toString();
			// Empty text is ignored. Otherwise the field is cleared before the listener is called,
			// even when no listener is set.
			if (! TextUtils.isEmpty(msg)) {
				mEtMessage.setText("");
				if (mListener != null) {
					mListener.sendReplyMsg(msg, mMessage);
				}
			}
		} else {
			// Only the views registered in initViews() reach this branch, and each of them has a
			// Menu tag.
			WallMenuView.Menu menu = (WallMenuView.Menu) v.getTag();
			if (menu != null) {
				if (mListener != null) {
					mListener.onWallMenuSelected(menu);
				}
			}
		}
	}

	public void setMessage(Message msg) {
		// The draft is cleared only when a different, non-null message is set; setting null or the
		// same message keeps the typed text.
		if ((msg != null) && (! msg.equals(mMessage)))
			mEtMessage.getText().clear();
		mMessage = msg;
	}

	public String getMessageId() {
		// Returns null while the view is closed, so a hidden reply target is not reported.
		if (isOpened() && (mMessage != null)) {
			return mMessage.getId();
		}
		return null;
	}

	public boolean isOpened() {
		return getVisibility() == View.VISIBLE;
	}

	public void open() {
		// Opening always shows the menu panel again, whatever its state was before.
		setMenuViewVisible(true);
		setVisibility(View.VISIBLE);
	}

	public void close() {
		setVisibility(View.GONE);
	}

	public boolean isMenuViewVisible() {
		return mMenuView.getVisibility() == View.VISIBLE;
	}

	private void setMenuViewVisible(boolean flg) {
		if (flg) {
			mBtnClose.setImageResource(R.drawable.hide_more_button_selector);
			mMenuView.setVisibility(View.VISIBLE);
		} else {
			mBtnClose.setImageResource(R.drawable.more_button_selector);
			mMenuView.setVisibility(View.GONE);
		}
	}

	public void setBottomFieldVisibility(int visibility) {
		mBottomFieldVisibility = visibility;
	}

	public int getBottomFieldVisibility() {
		return mBottomFieldVisibility;
	}
}
