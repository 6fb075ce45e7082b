/*
 * Shows the hotel's internal phone directory as an indexed, searchable list. Contacts are read
 * from the local database, split by whether they have a kana reading, sorted, and flattened into
 * mContactList with KeyIndex header rows placed before each group. The same KeyIndex objects fill
 * mKeyList, which drives a tab list whose clicks scroll the contact list to the matching header
 * row. Typing in the search field runs the contact adapter's ItemFilter over mContactList. The
 * contact adapter also serves fast-scroll sections from the header positions and writes a title
 * that carries the contact count.
 */
package jp.obdafen.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.obdafen.data.HotelContact;
import jp.obdafen.view.HotelContactCell;
import jp.brariro.utils.HotelCloudUtils;
import jp.brariro.utils.HotelDBUtils;
import jp.brariro.utils.ItemFilter;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.LogUtils;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.asynctask.ResultListener;
import jp.dranorel.preference.MotSettings;

public class HotelContactFragment extends BaseFragment
{
    /**
     * Mixes HotelContact rows and KeyIndex header rows in display order; it backs contactAdapter
     * and is the source list given to the ItemFilter, and showHotelContacts rebuilds it together
     * with mKeyList.
     */
    private final List<Object> mContactList = new ArrayList<Object>();
    /**
     * Holds the same KeyIndex instances that appear as headers in mContactList, in the same order,
     * for the key tab list and the section indexer.
     */
    private final List<KeyIndex> mKeyList = new ArrayList<KeyIndex>();

    private ContactKeyAdapter keyAdapter;
    private HotelContactAdapter contactAdapter;

    private TextView mTvTitle;

    private View root;

    /**
     * Number of real contacts from the last rebuild, with header rows excluded; applyTitleCount
     * compares a filtered count against it.
     */
    private int mContactCount;

    public static Fragment newInstance()
    {
        return new HotelContactFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        root = inflater.inflate(R.layout.fragment_contactlist, container, false);
        root.setFocusableInTouchMode(true);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mTvTitle = (TextView) root.findViewById(R.id.tvTitle);

        final EditText searchTextView = (EditText) root.findViewById(R.id.searchText);

        final ListView contactListView = (ListView) root.findViewById(R.id.contactList);
        contactListView.setFastScrollEnabled(true);
        // The adapter wraps mContactList itself, so the list is refreshed by refilling that list
        // and then notifying the adapter.
        contactAdapter = new HotelContactAdapter(parent, R.layout.cell_hotel_contact, mContactList);
        contactListView.setAdapter(contactAdapter);

        final ListView keyListView = (ListView) root.findViewById(R.id.keytabList);
        keyAdapter = new ContactKeyAdapter(parent, R.layout.cell_hotel_contact_key, mKeyList);
        keyListView.setAdapter(keyAdapter);
        keyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only rows built by ContactKeyAdapter carry a ViewHolder tag. Its position is the
                // header's row index in mContactList, so the contact list jumps to that header.
                if (view.getTag() instanceof ContactKeyAdapter.ViewHolder)
                {
                    ContactKeyAdapter.ViewHolder holder = (ContactKeyAdapter.ViewHolder) view.getTag();
                    contactListView.setSelection(holder.getPosition());
                }
            }
        });

        searchTextView.addTextChangedListener(new TextWatcher()
        {
            // Starts as null, so the first edit always filters; after that an edit that leaves the
            // text unchanged does not run the filter again.
            String prevText = null;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
            @Override
            public void afterTextChanged(Editable s)
            {
                if (!s.toString().equals(prevText))
                {
                    String str = searchTextView.getText().toString();
                    Filter filter = contactAdapter.getFilter();
                    filter.filter(str);
                    prevText = str;
                }
            }
        });

        // Runs after both adapters exist, because showHotelContacts sets sections on them and
        // notifies them.
        showHotelContacts();
    }

    /**
     * 電話帳一覧を表示
     */
    private void showHotelContacts()
    {
        List<HotelContact> hotelContacts = HotelDBUtils.getHotelContacts();
        showHotelContacts(hotelContacts);
    }

    /**
     * 電話帳一覧を表示
     */
    private void showHotelContacts(List<HotelContact> hotelContacts)
    {
        // Both lists are cleared together so that no old header keeps pointing at a row in the new
        // list.
        mContactList.clear();
        mKeyList.clear();
        List<HotelContact> contacts = new ArrayList<>();
        List<HotelContact> others = new ArrayList<>();
        for (HotelContact hotelContact : hotelContacts)
        {
            // Contacts with no kana reading have no index key, so they go into the trailing group.
            if (TextUtils.isEmpty(hotelContact.getKana()))
            {
                others.add(hotelContact);
            }
            else
            {
                contacts.add(hotelContact);
            }
        }

        Collections.sort(contacts);
        mContactCount = 0;
        mContactCount += contacts.size();
        Collections.sort(others);
        mContactCount += others.size();

        // インデックス付き電話帳リストを構築
        String prevKey = null;
        int count = 0;
        // A header's row is count+i, which equals mContactList.size() at that point. For A1, A2,
        // B1: the A header goes to 0+0=0, A1 to 1, A2 to 2, and the B header to 1+2=3.
        for (int i = 0; i < contacts.size(); i++)
        {
            HotelContact hotelContact = contacts.get(i);
            // インデックスキーを取り出し
            String key = hotelContact.getNameFirstChar();
            // インデックスキー追加
            if (key != null && !key.equals(prevKey))
            {
                KeyIndex keyIndex = new KeyIndex(key, count + i);
                mContactList.add(keyIndex);
                mKeyList.add(keyIndex);
                count++;
                prevKey = key;
            }
            mContactList.add(hotelContact);
        }
        // The unkeyed group comes after every keyed group under a fixed label, and its header row
        // is the current list size.
        if (!others.isEmpty())
        {
            String label = getString(R.string.hotelcontact_key_else);
            KeyIndex keyIndex = new KeyIndex(label, mContactList.size());
            mContactList.add(keyIndex);
            mKeyList.add(keyIndex);
            mContactList.addAll(others);
        }
        // Sections are set before notifying so the fast scroller reads the new keys; the title
        // gets the full count, which selects the all-contacts wording.
        contactAdapter.setSections(mKeyList);
        contactAdapter.notifyDataSetChanged();
        keyAdapter.notifyDataSetChanged();
        contactAdapter.applyTitleCount(mContactCount);
    }

    /**
     * ホテル内線電話帳一覧を更新
     */
    private void syncHotelContactsAsync()
    {
        HotelCloudUtils.getHotelCotactsAsync(MotSettings.ObdaFen.getClientCode(),
                MotSettings.ObdaFen.getLoginId(), MotSettings.ObdaFen.getLoginPasswd(),
                new ResultListener<List<HotelContact>>()
                {
                    @Override
                    public void onResultsSucceded(List<HotelContact> result)
                    {
                        if (result != null)
                        {
                            showHotelContacts(result);
                        }
                    }

                    @Override
                    public void onResultsFail(Exception e)
                    {
                        LogUtils.put("HOTEL", "Failed to update contacts: " + e);
                        DranoRelApp.showCustomToast(R.string.msg_failed_to_update_hotelcontacts,
                                Toast.LENGTH_LONG);
                    }

                },
                getActivity(), true);
    }

    /**
     * Adapter for the key tab list; each row remembers its header's row index for the click
     * listener.
     */
    private static class ContactKeyAdapter extends ArrayAdapter<KeyIndex>
    {
        private LayoutInflater inflater;

        private int layoutResourceId;

        public ContactKeyAdapter(Context context, int layoutResourceId, List<KeyIndex> items)
        {
            super(context, layoutResourceId, items);
            this.inflater = LayoutInflater.from(context);
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder kept in the view tag, which is the same tag the
            // click listener reads.
            if (convertView == null)
            {
                convertView = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            KeyIndex item = getItem(position);
            holder.setData(item);
            return convertView;
        }

        public static class ViewHolder
        {
            TextView mTitle;

            public ViewHolder(View root)
            {
                mTitle = (TextView) root.findViewById(R.id.tab_item_title);
            }

            public void setData(KeyIndex keyIndex)
            {
                mTitle.setText(keyIndex.getKey());
                // The row index is kept as an Integer tag on the title view, so setData must run
                // before getPosition unboxes it.
                mTitle.setTag(Integer.valueOf(keyIndex.getPosition()));
            }

            public int getPosition()
            {
                return ((Integer) mTitle.getTag()).intValue();
            }
        }
    }

    /**
     * A header label together with its row index in mContactList; the same instance is shared by
     * both lists.
     */
    private static class KeyIndex
    {
        private String mKey;
        private int mPosition;

        public KeyIndex(String key, int index)
        {
            mKey = key;
            mPosition = index;
        }

        public String getKey()
        {
            return mKey;
        }

        public int getPosition()
        {
            return mPosition;
        }
    }

    /**
     * A non-static inner class, so it can read mContactCount, mTvTitle and the fragment's strings
     * while building the title.
     */
    public class HotelContactAdapter extends ArrayAdapter<Object> implements SectionIndexer
    {
        private LayoutInflater inflater;
        private Context context;

        private int layoutResourceId;

        /**
         * Section keys in list order; this is null until setSections is first called.
         */
        private String[] mKeyIndexList;
        private ItemFilter mFilter = null;

        // Keeps sections in list order
        private Map<String, Integer> mKeyIndexMap = new LinkedHashMap<String, Integer>();

        public HotelContactAdapter(Context context, int layoutResourceId, List<Object> items)
        {
            super(context, layoutResourceId, items);
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.layoutResourceId = layoutResourceId;
        }

        public void setSections(List<KeyIndex> sections)
        {
            // Configure sections
            mKeyIndexMap.clear();
            for (KeyIndex keyIndex : sections)
            {
                // If two headers share a key, put keeps the first one's place in the order but
                // stores the later row index.
                mKeyIndexMap.put(keyIndex.getKey(), keyIndex.getPosition());
            }

            mKeyIndexList = new ArrayList<String>(mKeyIndexMap.keySet()).toArray(new String[0]);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            HotelContactCell cell;
            if (convertView == null)
            {
                // A single cell layout serves both row types; the bindView overload picks contact
                // or header rendering.
                cell = (HotelContactCell) inflater.inflate(layoutResourceId, parent, false);
            }
            else
            {
                cell = (HotelContactCell) convertView;
            }
            Object item = getItem(position);
            if (item instanceof HotelContact)
            {
                HotelContact hotelContact = (HotelContact) item;
                // 対応する連絡先を表示
                cell.bindView(hotelContact, false, context);
            }
            else if (item instanceof KeyIndex)
            {
                cell.bindView(((KeyIndex) item).getKey());
            }
            return cell;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // すべてのセルを無効化
            return false;
        }

        @Override
        public Object[] getSections()
        {
            return mKeyIndexList;
        }

        @Override
        public int getPositionForSection(int section)
        {
            // A negative section maps to the top row. Any other section looks up its header row
            // through its key.
            if (section >= 0)
            {
                return mKeyIndexMap.get(mKeyIndexList[section]);
            }
            else
            {
                return 0;
            }
        }

        @Override
        public int getSectionForPosition(int position)
        {
            // Returns the section of the last header at or before position. With the example
            // list (A at 0, B at 3), position 4 gives 1, position 3 gives 1, and position 0 gives
            // 0.
            String lastKey = null;
            // The map is in ascending row order, so the loop stops at the first header below
            // position.
            for (Map.Entry<String, Integer> entry : mKeyIndexMap.entrySet())
            {
                int value = entry.getValue();
                if (value > position)
                {
                    break;
                }
                lastKey = entry.getKey();
            }
            // Converts the key to its section index. If lastKey stays null (position above the
            // first header, or no sections), no key matches and 0 is returned.
            for (int i = 0; i < mKeyIndexList.length; i++)
            {
                if (mKeyIndexList[i].equals(lastKey))
                {
                    return i;
                }
            }
            return 0;
        }

        @Override
        public Filter getFilter()
        {
            // Built once on first use and reused after that, with mContactList as its source.
            if (mFilter == null)
            {
                mFilter = new ItemFilter(this, mContactList);
            }
            return mFilter;
        }

        /**
         * 該当する連絡帳数に従い、すべての連絡帳が存在する場合のタイトルに切り替える
         */
        public void applyTitleCount(int filterCount)
        {
            int titleId;
            // With mContactCount 10, a filterCount of 10 picks the all-contacts wording and 3
            // picks the search-result wording; the count is then put into title_with_list_count.
            if (mContactCount <= filterCount)
            {
                titleId = R.string.group_name_allcontacts;
            }
            else
            {
                titleId = R.string.contactlist_search_result;
            }

            String title = getString(R.string.title_with_list_count, getString(titleId),
                    filterCount);
            parent.setTitle(title);
            // mTvTitle stays null until onViewCreated assigns it, so the in-layout title is
            // updated only after that.
            if (mTvTitle != null)
            {
                mTvTitle.setText(title);
            }
        }
    }
}
