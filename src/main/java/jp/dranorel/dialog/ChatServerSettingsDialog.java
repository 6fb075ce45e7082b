/*
 * Asks for the chat server settings before the chat function is turned on for the first time:
 * the server to use (one of MotSettings.MotCha.ServerSelect's entries), an optional server address
 * that overrides the selection, and the connection timeout in seconds. OK stores the three values
 * under the MotCha keys, marks chat as activated, shows the chat tab and calls
 * onChatServerSettingsDone; Cancel or Back leaves everything as it was and calls
 * onChatServerSettingsCanceled. The listener is the activity the dialog is made for, when it
 * implements ChatServerSettingsDialogListener.
 */
package jp.dranorel.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.preference.MotSettings.MotCha.ServerSelect;
import jp.dranorel.sipua.R;

public class ChatServerSettingsDialog {

	/** Told whether the user confirmed the settings or backed out. */
	public interface ChatServerSettingsDialogListener {
		void onChatServerSettingsDone();
		void onChatServerSettingsCanceled();
	}

	private static final String PREF_SERVER_TIMEOUT = "motchaServerTimeout";

	private final Activity mActivity;
	private final ChatServerSettingsDialogListener mListener;

	public ChatServerSettingsDialog(Activity activity) {
		mActivity = activity;
		mListener = (activity instanceof ChatServerSettingsDialogListener) ? (ChatServerSettingsDialogListener) activity : null;
	}

	/** Builds the dialog from the stored settings, shows it and returns it. */
	public AlertDialog show() {
		View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_chat_server_settings, null);
		final Spinner serverSelect = (Spinner) view.findViewById(R.id.chatServerSelect);
		final EditText serverAddress = (EditText) view.findViewById(R.id.chatServerAddress);
		final EditText serverTimeout = (EditText) view.findViewById(R.id.chatServerTimeout);

		final List<ServerSelect> selectList = ServerSelect.getSelectableList();
		List<String> names = new ArrayList<String>();
		for (ServerSelect item : selectList) {
			names.add(item.getServerName());
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		serverSelect.setAdapter(adapter);
		int selected = selectList.indexOf(MotSettings.MotCha.getServerSelect());
		serverSelect.setSelection(Math.max(selected, 0));
		serverAddress.setText(MotSettings.MotCha.getServerAddress());
		serverTimeout.setText(String.valueOf(MotSettings.MotCha.getChatServerTimeout()));

		AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.chat_server_settings_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MotSettings.MotCha.setServerSelect(selectList.get(serverSelect.getSelectedItemPosition()));
						MotSettings.MotCha.setServerAddress(serverAddress.getText().toString().trim());
						MotSettings.getSharedPreferences().edit()
								.putString(PREF_SERVER_TIMEOUT, serverTimeout.getText().toString().trim()).apply();
						MotSettings.MotCha.setHasActivatedFlg(true);
						MotSettings.SelectApp.setShowFunctionTabFlg(FunctionMenu.CHAT, true);
						if (mListener != null) {
							mListener.onChatServerSettingsDone();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mListener != null) {
							mListener.onChatServerSettingsCanceled();
						}
					}
				})
				.create();
		dialog.show();
		return dialog;
	}
}
