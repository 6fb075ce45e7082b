/*
 * Returns the extension number and tenant code of the current registration to the activity that
 * started this one, then closes at once without showing a screen. Values come from the active
 * register agent's profile only when a network connection exists, registration succeeded and a
 * profile is present; otherwise both extras are empty.
 */
package jp.dranorel.sipua.ui;

import android.content.Intent;
import android.os.Bundle;

import jp.dranorel.DranoRelApp;
import jp.dranorel.NetworkMonitor;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.sipua.RegisterAgent;
import jp.dranorel.sipua.UserAgentProfile;

public class ExtSettingsActivity extends BaseActivity {

	private static final String EXTRA_EXTNUM = "extnum";
	private static final String EXTRA_TENANTCODE = "exttenant";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DranoRelApp.setOn(true);
		String username = null;
		String tenantCode = null;
		if (!NetworkMonitor.hasNetworkConnection()) {
		} else {
			RegisterAgent regAgent = Receiver.engine().getAcviteRa();
			if (regAgent == null || !regAgent.isRegisterSucceed()) {
			} else {
				UserAgentProfile profile = regAgent.getUaProfile();
				if (profile == null) {
				} else {
					username = profile.username;
					tenantCode = profile.tenantCode;
				}
			}
		}

		// Callers always get non-null extras, so offline or unregistered states arrive as empty
		// strings rather than missing keys.
		if (username == null) {
			username = "";
		}
		if (tenantCode == null) {
			tenantCode = "";
		}

		Intent intent = new Intent();
		intent.putExtra(EXTRA_EXTNUM, username);
		intent.putExtra(EXTRA_TENANTCODE, tenantCode);
		setResult(RESULT_OK, intent);
		finish();
	}
}
