/*
 * Defines the common view of sortable list items and a comparator that orders them by key-tab
 * index, then by sort key through the default-locale Collator. On a tie between different classes,
 * the comparator puts StringCellData first.
 */
package jp.alrinor.data;

import java.text.Collator;
import java.util.Comparator;

public interface SortableData {
	String getDisplayName();
	String getSortKey();
	int getKeyTabIndex();

	static final class SortableDataComparator implements Comparator<SortableData> {

		@Override
		public int compare(SortableData lhs, SortableData rhs) {
			// タブの順、次にソートキーの順にソート
			if (lhs.getKeyTabIndex() < rhs.getKeyTabIndex()) {
				return -1;
			}
			if (lhs.getKeyTabIndex() > rhs.getKeyTabIndex()) {
				return 1;
			}
			// Collator.getInstance() follows the default locale, so the order can change with the
			// device language.
			int ret = Collator.getInstance().compare(lhs.getSortKey(), rhs.getSortKey());
			if (ret == 0 && !lhs.getClass().equals(rhs.getClass())) {
				// ソートキーが同じでクラスが異なる場合は、StringCellDataを先に並べる
				if (lhs instanceof StringCellData) {
					ret = -1;
				} else {
					ret = 1;
				}
			}
			return ret;
		}

	}
}
