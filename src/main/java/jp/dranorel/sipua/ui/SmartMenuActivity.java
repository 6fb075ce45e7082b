/*
 * Shows a titled grid with one tile per enabled function menu and opens that menu's screen on a
 * tap through BottomMenu.openMenu. The list of menus is read again on each resume, and a fresh
 * adapter is set each time; each adapter holds a theme array that is recycled when the adapter is
 * replaced or the activity is destroyed. Tile icons and labels come first from the menu itself or
 * the theme, with fallbacks when these are missing.
 */
package jp.dranorel.sipua.ui;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.dranorel.DranoRelApp;
import jp.dranorel.GlobalParam;
import jp.dranorel.activity.BaseActivity;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.sipua.R;

/**
 * The home of the "SmartMenu" theme: a grid with one tile per enabled function menu. A tile opens
 * the same screen as the bottom menu's item; the phone tile opens the dial pad.
 */
public class SmartMenuActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private GridView mGvMenus;
    /**
     * Shared by the adapter and onItemClick, so a tapped position and the drawn tile always refer
     * to the same list.
     */
    private List<FunctionMenu> mMenus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DranoRelApp.setOn(true);
        setContentView(R.layout.activity_smart_menu);

        TextView title = (TextView) findViewById(R.id.tvSmartMenuTitle);
        title.setText(DranoRelApp.getAppName());
        mGvMenus = (GridView) findViewById(R.id.gvSmartMenus);
        mGvMenus.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on each resume, so a changed show-tab setting shows at once.
        mMenus = BottomMenu.getEnabledMenuList();
        MenuAdapter oldAdapter = (MenuAdapter) mGvMenus.getAdapter();
        // The old adapter's theme array is recycled only after the grid has moved to the new
        // adapter, so no old tile is drawn from a recycled array.
        mGvMenus.setAdapter(new MenuAdapter());
        if (oldAdapter != null) {
            oldAdapter.mTheme.recycle();
        }
    }

    @Override
    protected void onDestroy() {
        MenuAdapter adapter = (MenuAdapter) mGvMenus.getAdapter();
        if (adapter != null) {
            // Releases the theme array of the adapter still in use; the earlier ones were recycled
            // in onResume.
            adapter.mTheme.recycle();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BottomMenu.openMenu(this, mMenus.get(position));
    }

    private class MenuAdapter extends BaseAdapter {
        /**
         * Each adapter owns its own theme array from the app's current theme id, taken when the
         * adapter is built.
         */
        private final TypedArray mTheme = obtainStyledAttributes(GlobalParam.getThemeId(), R.styleable.CustomTheme);

        @Override
        public int getCount() {
            return mMenus.size();
        }

        @Override
        public Object getItem(int position) {
            return mMenus.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The enum ordinal gives each menu a fixed id that does not depend on its place in the
            // grid.
            return mMenus.get(position).ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled tile views are reused, so the icon and the label below are set on every
            // call and nothing is carried over from another menu.
            if (view == null) {
                view = LayoutInflater.from(SmartMenuActivity.this).inflate(R.layout.smart_menu_item, parent, false);
            }
            FunctionMenu menu = mMenus.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.ivSmartMenuIcon);
            TextView label = (TextView) view.findViewById(R.id.tvSmartMenuLabel);

            // The smart menu's own icon; the functions without one take the theme's tab icon.
            int iconResId = menu.getSmartMenuIconId();
            if (iconResId == 0) {
                iconResId = mTheme.getResourceId(menu.getStyledIconId(), 0);
            }
            icon.setImageResource(iconResId);
            // Label order: the theme's title, then a fixed phone label for PHONE, then the raw
            // enum name, for example "SETTINGS".
            int labelResId = mTheme.getResourceId(menu.getStyledTitleId(), 0);
            if (labelResId != 0) {
                label.setText(labelResId);
            } else if (menu == FunctionMenu.PHONE) {
                label.setText(R.string.smart_menu_phone);
            } else {
                label.setText(menu.name());
            }
            return view;
        }
    }
}
