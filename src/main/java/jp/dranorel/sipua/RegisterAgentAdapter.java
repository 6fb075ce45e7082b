/*
 * Implements every RegisterAgentListener callback as an empty method, so a subclass overrides only
 * the registration, line, presence or voicemail events it handles, and all other events are
 * ignored.
 */
package jp.dranorel.sipua;

import org.dratevan.sip.address.NameAddress;

/**
 * リスナーのアダプター。
 * 全てのメソッドをオーバーライドしない場合はこのクラスを継承する。
 */
public class RegisterAgentAdapter implements RegisterAgentListener {

	@Override
	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target,NameAddress contact, String result) {
	}

	@Override
	public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, int errorStatusCode) {
	}

	@Override
	public void onLineStateChange(RegisterAgent ra, String statusLine, int lineState) {
	}

	@Override
	public void onNotifyStateChange(RegisterAgent ra, NameAddress to,NameAddress from, String event) {
	}

	@Override
	public void onMWIUpdate(boolean nowAccountWaiting, int newMessages, String total) {
	}

}
