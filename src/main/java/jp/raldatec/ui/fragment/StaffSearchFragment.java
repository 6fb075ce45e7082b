/*
 * Provides the staff search screen, where the user types a term on an on-screen kana or alphabet
 * keyboard and then opens a staff list filtered by that term. Both keyboards write into one shared
 * text view, so the typed term survives a keyboard switch. The starting keyboard type is read from
 * preferences in onAttach and applied in onStart. After that, onKeyboardTypeChanged swaps which
 * keyboard is visible. The search button hands the term to the host activity through
 * ReceptionHomeActionListener so it can replace this fragment.
 */
package jp.raldatec.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.dranorel.R;
import jp.raldatec.preference.PreferenceUtils;
import jp.raldatec.ui.activity.ReceptionHomeActionListener;
import jp.raldatec.ui.view.SearchKeyboard;

public class StaffSearchFragment extends BaseReceptionFragment implements SearchKeyboard.KeyboardListener {

    /**
     * Arguments are an empty bundle; the fragment needs no parameters.
     */
    public static StaffSearchFragment newInstance() {
        StaffSearchFragment staffListFragment = new StaffSearchFragment();
        Bundle args = new Bundle();
        staffListFragment.setArguments(args);
        return staffListFragment;
    }

    private ReceptionHomeActionListener mActionListener;

    private TextView mTvSearchTerm;
    private SearchKeyboard mKanaKeyboard;
    private SearchKeyboard mAlphabetKeyboard;
    private View mBtnSearch;
    private View mBtnDelete;

    /**
     * Set in onAttach and replaced by onKeyboardTypeChanged; decides which of the two keyboards
     * showKeyboard makes visible.
     */
    private PreferenceUtils.KeyboardType mCurrentKeyboardType;

    public StaffSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = getActivity().getLayoutInflater().inflate(R.layout.reception_fragment_staff_search, null);

        mTvSearchTerm = (TextView) root.findViewById(R.id.tvSearchTerm);
        mBtnSearch = root.findViewById(R.id.btnSearch);
        mBtnDelete = root.findViewById(R.id.btnDelete);
        mKanaKeyboard = (SearchKeyboard) root.findViewById(R.id.kanaKeyboard);
        mAlphabetKeyboard = (SearchKeyboard) root.findViewById(R.id.alphabetKeyboard);

        // Both keyboards target the same text view, so switching keyboards keeps whatever was
        // already typed.
        mKanaKeyboard.setInputTextView(mTvSearchTerm);
        mAlphabetKeyboard.setInputTextView(mTvSearchTerm);
        mKanaKeyboard.setKeyboardListener(this);
        mAlphabetKeyboard.setKeyboardListener(this);

        mBtnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The term is passed as typed and may be empty. If no listener is attached, the
                // click builds the list fragment but navigates nowhere.
                String searchTerm = mTvSearchTerm.getText().toString();
                StaffListFragment staffListFragment = StaffListFragment.newInstance(
                        PreferenceUtils.CustomMenuType.SEARCH_CONTACT, 0, searchTerm);

                if (mActionListener != null) {
                    mActionListener.changeFragment(staffListFragment);
                }
            }
        });

        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty term is left alone so substring never gets a negative end. For example,
                // "abc" becomes "ab".
                if (mTvSearchTerm.length() > 0) {
                    String searchTerm = mTvSearchTerm.getText().toString();
                    searchTerm = searchTerm.substring(0, searchTerm.length()-1);
                    mTvSearchTerm.setText(searchTerm);
                }
            }
        });

        mBtnDelete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the normal click handler does not
                // also delete a character after the term is cleared.
                mTvSearchTerm.setText(null);
                return true;
            }
        });

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host implements the interface. Otherwise it stays
        // null, and both the search navigation and the onStart notification are skipped.
        if (context instanceof ReceptionHomeActionListener) {
            mActionListener = (ReceptionHomeActionListener) context;
        }

        // Read here so that the keyboard type is already set when onStart calls showKeyboard.
        mCurrentKeyboardType = PreferenceUtils.getSearchContactKeyboard();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mActionListener != null) {
            mActionListener.onFragmentChanged(this);
        }

        // onStart runs after onCreateView, so both keyboard views exist by the time their
        // visibility is set.
        showKeyboard();
    }

    private void showKeyboard() {
        // Keeps exactly one keyboard visible: kana hides alphabet, and alphabet hides kana.
        switch (mCurrentKeyboardType) {
            case KANA: {
                mKanaKeyboard.setVisibility(View.VISIBLE);
                mAlphabetKeyboard.setVisibility(View.GONE);
            }
            break;
            case ALPHABET: {
                mKanaKeyboard.setVisibility(View.GONE);
                mAlphabetKeyboard.setVisibility(View.VISIBLE);
            }
            break;
        }
    }

    @Override
    public void onKeyboardTypeChanged(PreferenceUtils.KeyboardType type) {
        // Only the in-memory type changes here. The visible keyboard switches at once through
        // showKeyboard.
        mCurrentKeyboardType = type;
        showKeyboard();
    }
}
