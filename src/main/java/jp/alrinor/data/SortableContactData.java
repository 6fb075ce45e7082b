package jp.alrinor.data;

/**
 * A sortable list item that also exposes a photo id and a phone count.
 */
interface SortableContactData extends SortableData {
	/**
	 * 画像ID
	 * @return 画像ID
	 */
	long getPhotoId();
	
	/**
	 * 電話番号の数
	 * @return 電話番号の数
	 */
	int getPhoneCount();
}
