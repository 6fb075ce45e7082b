package jp.dorleria.popupmenu;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction popup: id, title, icon and what a tap does.
 * (Written by the chat part ahead of the contacts part, from issue 9's description.)
 */
public class ActionItem {

    private final int mId;
    private String mTitle;
    private Drawable mIcon;
    private View.OnClickListener mListener;

    public ActionItem(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mListener = listener;
    }

    public View.OnClickListener getListener() {
        return mListener;
    }
}
