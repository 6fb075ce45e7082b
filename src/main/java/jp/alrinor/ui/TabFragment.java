/*
 * Shows a row of toggle buttons above a ViewPager, with each toggle acting as the tab for one page
 * view. onActivityCreated looks up the row and the pager, so initScreen must come after it.
 * initScreen then creates the toggles and dividers and attaches the adapter. Tapping a toggle or
 * swiping a page both lead to setViewPage, which checks the current toggle, unchecks the others
 * and moves the pager. TAB_IDX_SELECTED holds the shown page for getTitle.
 */
package jp.alrinor.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import jp.dranorel.R;

public class TabFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private ToggleButton[] tabMenus;
    private LinearLayout tabMenuField;
    protected TextView mTvTitle;

    protected int TAB_IDX_SELECTED;
    protected FragmentActivity parent;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept as the context for the toggles and dividers that initScreen creates.
        parent = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 画面入力項目を付加したViewを取得
        root = getActivity().getLayoutInflater().inflate(R.layout.fragment_tabview, null);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here, not in onCreateView, and initScreen relies on them.
        mTvTitle = root.findViewById(R.id.tvTitle);

        tabMenuField = root.findViewById(R.id.toggleMenu);
        viewPager = root.findViewById(R.id.pager);

    }

    /**
     * 画面の初期化処理
     *
     * @param initialPage  初期化時に表示するページ
     * @param titleStrings タイトルとして表示する文字列リスト
     */
    public void initScreen(int initialPage, int[] titleStrings, View[] contents) {
        initScreen(initialPage, titleStrings, null, contents);
    }

    public void initScreen(int initialPage, int[] titleStrings, Bitmap[] titleImgs, View[] contents) {
        // Uses the title count when titles are given, otherwise the image count, and creates one
        // toggle per entry.
        int tabNum = titleStrings != null ? titleStrings.length : titleImgs.length;
        tabMenus = new ToggleButton[tabNum];
        //タブを新規生成
        for (int i = 0; i < tabNum; i++) {
            ToggleButton tb = new ToggleButton(parent, null, R.attr.toggleMenuStyle);
            //各項目の設定
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT
            );
            // A width of 0 with weight 1 gives every toggle an equal share of the row.
            layoutParams.weight = 1;
            tb.setLayoutParams(layoutParams);
            if (titleStrings != null) {
                tb.setTextOn(parent.getString(titleStrings[i]));
                tb.setTextOff(parent.getString(titleStrings[i]));
            } else {
                // Image-only tabs have empty text, so getTitle returns "" for them.
                tb.setTextOn("");
                tb.setTextOff("");
            }
            if (titleImgs != null) {
                tb.setButtonDrawable(new BitmapDrawable(getResources(), titleImgs[i]));
            }
            // The tag carries the tab index, which onCheckedChanged reads back.
            tb.setTag(i);
            tb.setOnCheckedChangeListener(this);
            tabMenus[i] = tb;
            tabMenuField.addView(tb);
            // title 間に縦線を入れる

            TypedArray a = getActivity().obtainStyledAttributes(
                null
              , jp.dranorel.sipua.R.styleable.CustomTheme
            );
            // CustomTheme の区切り線の色
            int color = a.getColor(142, 0x00000000);
            a.recycle();

            // A 1-pixel divider follows every toggle, including the last.
            View verticalLine = new View(parent);
            verticalLine.setBackgroundColor(color);
            verticalLine.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
            tabMenuField.addView(verticalLine);
        }

        TabFragmentPagerAdapter tabFragmentPagerAdapter =
                new TabFragmentPagerAdapter(tabMenus, contents);
        viewPager.setAdapter(tabFragmentPagerAdapter);
        viewPager.setOnPageChangeListener(this);
        setViewPage(initialPage);
    }

    /**
     * ViewPageを設定
     *
     * @param viewNo 表示するPageのインデックス
     */
    protected void setViewPage(int viewNo) {
        //タブのチェック状態を変更
        for (int i = 0; i < tabMenus.length; i++) {
            //選択したタブは選択させない
            if (i == viewNo) {
                // setChecked here fires onCheckedChanged and setCurrentItem fires onPageSelected,
                // and both call back into this method. The nesting ends because each notifies only
                // on a real change, and the nested call finds the states already set.
                tabMenus[i].setChecked(true);
                // Disabling the current toggle stops a tap from unchecking it and leaving no tab
                // checked.
                tabMenus[i].setEnabled(false);
            } else {
                tabMenus[i].setChecked(false);
                tabMenus[i].setEnabled(true);
            }
            TAB_IDX_SELECTED = viewNo;
            //指定したViewを表示
            viewPager.setCurrentItem(viewNo);
        }
    }

    public String getTitle() {
        // The title is the text of the selected toggle.
        return viewPager.getAdapter().getPageTitle(TAB_IDX_SELECTED).toString();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checking switches pages. The unchecking that setViewPage does to other toggles is
        // ignored.
        if (isChecked && buttonView.getTag() != null)
            setViewPage((int) buttonView.getTag());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A swipe keeps the toggles in step with the pager.
        setViewPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private static class TabFragmentPagerAdapter extends PagerAdapter {
        private ToggleButton[] tabMenus;
        private View[] childViews;

        public TabFragmentPagerAdapter(ToggleButton[] tabMenus, View[] childViews) {
            this.tabMenus = tabMenus;
            this.childViews = childViews;
        }

        @Override
        public int getCount() {
            return childViews.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabMenus[position].getText();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is keyed by its own View.
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The same View instances are added each time, so a page keeps its state when the
            // pager recreates it. A position out of range returns null.
            if (position >= 0 && position < getCount()) {
                container.addView(childViews[position]);
                return childViews[position];
            } else {
                return null;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object instanceof View) {
                container.removeView((View) object);
            }
        }
    }

}
