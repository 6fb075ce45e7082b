package jp.dranorel.sipua;

import org.dratevan.sip.address.NameAddress;

/**
 * 登録に失敗/成功した時に呼ばれるリスナー。
 * 成功した場合、回線状態、留守番電話状態、プレゼンス状態が取得される。
 */
public interface RegisterAgentListener {
	
	/**
	 * 登録成功時に呼ばれる。
	 * @param ra 登録エージェント。
	 * @param target　登録先(To)。
	 * @param contact 登録元(From)。
	 * @param result　登録結果に付加される文字列（sipテスト用で使用）。
	 */
	public void onUaRegistrationSuccess(RegisterAgent ra, NameAddress target, NameAddress contact, String result);

	/**
	 * 登録失敗時に呼ばれる。
	 * @param ra 登録エージェント。
	 * @param target　登録先(To)。
	 * @param contact 登録元(From)。
	 * @param errorStatusCode 失敗時の原因ステータス。
	 */
	public void onUaRegistrationFailure(RegisterAgent ra, NameAddress target, NameAddress contact, int errorStatusCode);

	/**
	 * 回線情報が取得されたときに呼ばれる。
	 * @param ra 登録エージェント。
	 * @param target 回線の参加者リスト（XML形式）。
	 * @param lineState　回線状態(0=アイドル, 1=発信中, 2:着信中, 3= 通話中) ・情報が取得できない場合は-1が入ります。
	 */
	public void onLineStateChange(RegisterAgent ra,String target, int lineState);
	
	/**
	 * プレゼンス情報が取得されたときに呼ばれる。
	 * @param ra 登録エージェント。
	 * @param to プレゼンスを取得したい利用者のURI。
	 * @param from 送信元のアドレス。
	 * @param statusText プレゼンスのステータス文字列。
	 */
	public void onNotifyStateChange(RegisterAgent ra,NameAddress to, NameAddress from,String statusText);

	/**
	 * 留守番の情報が取得されたときに呼ばれる。
	 * @param hasNewMessage 未読留守番の有無。
	 * @param numNewMessage 未読留守番の数。
	 * @param allMessages 取得可能な留守番の数。
	 */
	public void onMWIUpdate(boolean hasNewMessage, int numNewMessage, String allMessages);
}
