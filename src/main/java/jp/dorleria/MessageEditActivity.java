/*
 * Edits the body of a Message passed in the "message" extra and returns the edited message to the
 * caller. onCreate sets RESULT_CANCELED, finds the views and fills the text field from the
 * message. A text watcher shows the current length against the 10000 maximum. Save writes the
 * field's text into the same Message object and finishes with RESULT_OK, the TEXT type ordinal and
 * that message.
 */
package jp.dorleria;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.dorleria.couchdb.ResultListener;
import jp.dorleria.couchdb.model.Message;
import jp.dorleria.extendables.DorleriaActivity;
import jp.dorleria.messageshandling.SendMessageAsync;
import jp.dranorel.R;
import jp.dranorel.sipua.ui.TitleHeaderView;

/**
 * モジュール名：メッセージ編集画面。<br>
 * <br>
 * ＜概要＞：メッセージを編集する。<br>
 */
public class MessageEditActivity extends DorleriaActivity {
	
	/**
	 * メッセージの最大文字長<br>
	 */
	private static final int MESSAGE_LENGTH_MAX = 10000;
	
	/**
	 * ヘッダータイトル<br>
	 */
	private TitleHeaderView mTitleHeader;
	
	/**
	 * メッセージ<br>
	 */
	private EditText mEtMessage;
	
	/**
	 * メッセージの文字数<br>
	 */
	private TextView mTvCharCount;
	
	/**
	 * 保存ボタン<br>
	 */
	private Button mBtnSave;
	
	/**
	 * 編集対象メッセージID<br>
	 */
	private String messageId;
	
	/**
	 * Read from the launching intent in onCreate and changed in place by makeMessage when saving.
	 */
	private Message message;


	/**
	 * {@inheritDoc}<br>
	 * <br>
	 * ＜概要＞：Create this activity.<br>
	 * <ul>
	 * <li>set result is CANCELED.</li>
	 * <li>initialization.</li>
	 * <li>show message from intent.</li>
	 * </ul>
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_message_edit);
		
		// Stays cancelled unless the save button replaces it.
		setResult(RESULT_CANCELED);
		
		initialization();

		message = (Message) getIntent().getSerializableExtra("message");
		if (message == null) {
			// finish does not leave onCreate, so showMessage still runs with null; its null check
			// leaves the field empty.
			finish();
		}
		showMessage(message);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only stores the new intent; the shown message is not reloaded from it.
		setIntent(intent);
	}

	/**
	 * 初期化<br>
	 * <br>
	 * <ul>
	 * <li>画面UIコントロール各種の初期化</li>
	 * <li>EditText、保存ボタンリスナー</li>
	 * </ul>
	 */
	private void initialization() {
		mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
		mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mEtMessage = (EditText) findViewById(R.id.etMessage);
		mTvCharCount = (TextView) findViewById(R.id.tvCharCount);
		mBtnSave = (Button) findViewById(R.id.btnSave);
		
		// メッセージを監視して、文字数カウントを設定する。
		mEtMessage.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// TextUtils.isEmpty also covers null; for 12 characters the counter is formatted
				// with 12 and 10000.
				int length = TextUtils.isEmpty(s) ? 0 : s.length();
				mTvCharCount.setText(getString(R.string.char_count_and_max_length, length, MESSAGE_LENGTH_MAX));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		/**保存ボタンのリスナー**/
		mBtnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Changes and returns the same Message instance the screen received.
				Message template = makeMessage(message);
				// 結果を設定する。
				Bundle extras = new Bundle();
				// The caller receives the type as the ordinal of TEXT, with the edited message
				// under "message".
				extras.putInt("type", SendMessageAsync.Type.TEXT.ordinal());
				extras.putSerializable("message", template);
				
				Intent data = new Intent();
				data.putExtras(extras);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	} 
	
	/**
	 * メッセージを表示する。<br>
	 * 
	 * @param message 編集対象メッセージ
	 */
	private void showMessage(Message message) {
		if (message != null) {
			mEtMessage.setText(message.getBody());
		}
	}
	
	/**
	 * 入力項目情報からメッセージを作成する。<br>
	 * 
	 * @param message 編集前メッセージ
	 * @return 編集後メッセージ
	 */
	private Message makeMessage(Message message) {
		// メッセージを変更する。
        message.setBody(mEtMessage.getText().toString());
		
		return message;
	}
	
	/**
	 * メッセージ編集終了。<br>
	 */
	private class UpdateMessageFinish implements ResultListener<Boolean> {

		@Override
		public void onResultsSucceded(Boolean result) {
			// Only a true result finishes with RESULT_OK and the current intent; false or failure
			// leaves the screen open.
			if (result) {
				setResult(RESULT_OK, getIntent());
				finish();
			}
		}

		@Override
		public void onResultsFail() {
		}
	}
}
