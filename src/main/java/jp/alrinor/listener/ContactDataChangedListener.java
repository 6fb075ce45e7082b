package jp.alrinor.listener;

/**
 * Implemented by components that must react when the local address book changes.
 */
public interface ContactDataChangedListener {
	/**
	 * ローカルアドレス帳が変更されたことを通知する
	 * @param modified true:個人アドレス帳が変更された
	 * @param packageName 対応パッケージ名。packageNameがnullであれば、変更に対して特定の対応をしなければならないパッケージはない。
	 */
	void onDataChanged(boolean modified, String packageName);
}
