package jp.brariro.utils;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import jp.obdafen.data.HotelContact;
import jp.obdafen.fragment.HotelContactFragment;

/**
 * Search filter of the hotel directory. The list mixes index headers with HotelContact rows; a
 * contact stays when its name, kana or number contains the search text, compared with half-width
 * katakana, letters and digits widened and letters upper-cased; a header stays when a contact of
 * its section stays. The rows are replaced in the adapter's list and the number of contacts shown
 * goes to the adapter's title.
 */
public class ItemFilter extends Filter {
    private static final String HANKAKU_KANA = "｡｢｣､･ｦｧｨｩｪｫｬｭｮｯｰｱｲｳｴｵｶｷｸｹｺｻｼｽｾｿﾀﾁﾂﾃﾄﾅﾆﾇﾈﾉﾊﾋﾌﾍﾎﾏﾐﾑﾒﾓﾔﾕﾖﾗﾘﾙﾚﾛﾜﾝﾞﾟ";
    private static final String ZENKAKU_KANA = "。「」、・ヲァィゥェォャュョッーアイウエオカキクケコサシスセソタチツテトナニヌネノハヒフヘホマミムメモヤユヨラリルレロワン゛゜";
    private static final String VOICEABLE = "カキクケコサシスセソタチツテトハヒフヘホ";
    private static final String SEMI_VOICEABLE = "ハヒフヘホ";

    private final HotelContactFragment.HotelContactAdapter mAdapter;
    private final List<Object> mItems;
    private List<Object> mOriginal;
    private List<Object> mLastPublished;

    public ItemFilter(HotelContactFragment.HotelContactAdapter adapter, List<Object> items) {
        mAdapter = adapter;
        mItems = items;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<Object> source;
        synchronized (mItems) {
            // The rows were rebuilt since the last search: they are the new full list.
            if (mOriginal == null || !mItems.equals(mLastPublished)) {
                mOriginal = new ArrayList<Object>(mItems);
            }
            source = new ArrayList<Object>(mOriginal);
        }
        String query = normalize(constraint == null ? "" : constraint.toString().trim());
        List<Object> result = new ArrayList<Object>();
        Object header = null;
        for (Object item : source) {
            if (!(item instanceof HotelContact)) {
                header = item;
                continue;
            }
            if (query.isEmpty() || matches((HotelContact) item, query)) {
                if (header != null) {
                    result.add(header);
                    header = null;
                }
                result.add(item);
            }
        }
        FilterResults results = new FilterResults();
        results.values = result;
        results.count = result.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        List<Object> rows = (List<Object>) results.values;
        int contacts = 0;
        for (Object row : rows) {
            if (row instanceof HotelContact) {
                contacts++;
            }
        }
        synchronized (mItems) {
            mItems.clear();
            mItems.addAll(rows);
            mLastPublished = new ArrayList<Object>(rows);
        }
        mAdapter.notifyDataSetChanged();
        mAdapter.applyTitleCount(contacts);
    }

    private static boolean matches(HotelContact contact, String query) {
        return normalize(contact.getName()).contains(query)
                || normalize(contact.getKana()).contains(query)
                || normalize(contact.getTelNumber()).contains(query);
    }

    private static String normalize(String s) {
        if (s == null) {
            return "";
        }
        return hankakuNumberToZenkakuNumber(hankakuAlphabetToZenkakuAlphabet(hankakuKatakanaToZenkakuKatakana(s)).toUpperCase());
    }

    /** Half-width katakana (with their voiced and semi-voiced marks) to full-width katakana. */
    public static String hankakuKatakanaToZenkakuKatakana(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int idx = HANKAKU_KANA.indexOf(c);
            if (idx < 0) {
                sb.append(c);
                continue;
            }
            char z = ZENKAKU_KANA.charAt(idx);
            char next = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            if (next == 'ﾞ' && z == 'ウ') {
                z = 'ヴ';
                i++;
            } else if (next == 'ﾞ' && VOICEABLE.indexOf(z) >= 0) {
                z++;
                i++;
            } else if (next == 'ﾟ' && SEMI_VOICEABLE.indexOf(z) >= 0) {
                z += 2;
                i++;
            }
            sb.append(z);
        }
        return sb.toString();
    }

    /** Half-width letters A-Z and a-z to full-width letters. */
    public static String hankakuAlphabetToZenkakuAlphabet(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            sb.append((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') ? (char) (c + 0xFEE0) : c);
        }
        return sb.toString();
    }

    /** Half-width digits to full-width digits. */
    public static String hankakuNumberToZenkakuNumber(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            sb.append(c >= '0' && c <= '9' ? (char) (c + 0xFEE0) : c);
        }
        return sb.toString();
    }
}
