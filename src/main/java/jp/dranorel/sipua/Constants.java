/*
 * Holds app-wide constants: the string keys under which push notification payload fields are read,
 * the Type enum of push message kinds, and the byte codes for choosing a socket transport. Nothing
 * here holds state, since every field is a static final constant and the nested classes only group
 * them.
 */
package jp.dranorel.sipua;

/**
 * アプリでグローバルな定数だけを扱う。
 */
public class Constants {
	
	/** プッシュ通知（サービスメッセージ）関連の定数群。 */
	public static class PushMsg{
		/** プッシュ通知の送信元サーバ。 */
		public static final String SERVER = "server";
		/** プッシュ通知の送信元ジャベルIP(ドメイン)。 */
		public static final String FROM = "fr";
		/** プッシュ通知の送信先ジャプルIP(ドメイン)。 */
		public static final String TO = "to";
		/** プッシュ通知のタイムスタンプ。 */
		public static final String TIME_STAMP = "timestamp";
		/** プッシュ通知のメッセージのタイプ。 */
		public static final String TYPE = "type"; // INVITE / CANCEL / MotCHA
		/** プッシュ通知のメッセージの理由。 */
		public static final String REASON = "reason"; // 0(拒否だった場合)
		/** プッシュ通知のCall-ID。 */
		public static final String CALL_ID ="callid";
		/** プッシュ通知の拡張ヘッダー。クライアント内線名。 */
		public static final String EXT_NAME ="pxen";
		/** プッシュ通知の拡張ヘッダー。ビデオ通話の判別。 */
		public static final String IS_VIDEO= "video"; // 1:ビデオ
		
		/**拡張ヘッダー。発信元コンタクト情報。ログインユーザーが電話帳に登録している相手の番号/メールアドレス*/
        public static final String CALLED_PARTY_ID= "pcpi";
        /**拡張ヘッダー。コンタクト情報を除き発信元ユーザーの表示用情報が含まれる。(名前・ステータス・メーセージ)*/
        public static final String USER_INFO= "pxui";
		/**拡張ヘッダー。Pickup*/
		public static final String PICKUP_NUM="pickup";

        /** メッセージのタイプ。 */
		public enum Type {
			/** REGISTER */
			REGISTER,
			/** INVITE */
			INVITE,
			/** CANCEL */
			CANCEL,
			/** MotCHA */
			MOTCHA,
			/** INTERNAL_NOTIFICATION アプリ内で発生する通知メッセージ */
			INTERNAL_NOTIFICATION
		}
	}
	
	/**
	 * Byte codes for the transport choice; UND_SOCK is 0, which is also the default value of an
	 * unset byte field in Java.
	 */
	public static class TransportConstants{
        /**　未指定　*/
        public static final byte UND_SOCK = (byte) 0;
		/**　TCPを指定　*/
		public static final byte TCP_SOCK = (byte) 1;
		/**　UDPを指定　*/
		public static final byte UDP_SOCK = (byte) 2;
	}
	
}
