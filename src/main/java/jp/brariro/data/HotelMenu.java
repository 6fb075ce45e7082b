/*
 * Enumerates the hotel menu entries. Each constant pairs a MenuType with a string resource for its
 * title and a drawable resource for its icon. The constructor stores these three values once, and
 * the getters only return them, so each constant's data is fixed at declaration.
 */
package jp.brariro.data;

import jp.dranorel.R;
import jp.dranorel.preference.MotSettings.Brariro.MenuType;

/**
 * メニューの属性タイプ
 * 
 */
public enum HotelMenu {
    NOTICE(MenuType.NOTICE, R.string.brariro_menu_notice,
            R.drawable.brariro_ic_notice),
            HOTEL_GUIDE(MenuType.HOTEL_GUIDE, R.string.brariro_menu_hotelGuide,
            R.drawable.brariro_ic_hotelguide),
            STAY_TERMS(MenuType.STAY_TERMS, R.string.brariro_menu_stayTerms,
            R.drawable.brariro_ic_stayterms),
            WEBSITE(MenuType.WEBSITE, R.string.brariro_menu_Website,
            R.drawable.brariro_ic_web),
    
    ;

    private MenuType mMenuType;
    private int mTitleId;
    private int mIconId;

    private HotelMenu(MenuType menuType, int titleId, int iconId) {
        this.mMenuType = menuType;
        this.mTitleId = titleId;
        this.mIconId = iconId;

    }

    public MenuType getMenuType() {
        return mMenuType;
    }

    
    public int getTitleId() {
        return mTitleId;
    }

    public int getIconId() {
        return mIconId;
    }

}
