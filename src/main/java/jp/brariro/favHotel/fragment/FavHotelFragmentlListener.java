package jp.brariro.favHotel.fragment;

import jp.brariro.FavHotelMainActivity;

/**
 * お気に入りホテル画面フラグメントリスナ
 * 
 */
public interface FavHotelFragmentlListener {

    /**
     * メニューアイテムが選択されたことを通知する
     * 
     * @param type 選択されたメニュー種別
     */
    void onMenuSelected(FavHotelMainActivity.MenuType type);

    /**
     * 言語設定が変更されたことを通知する
     */
    void onLanguageChanged();

}
