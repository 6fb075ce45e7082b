package jp.dranorel.sipua.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.dranorel.sipua.R;

/**
 * One item of a bottom menu: icon, label and an unread badge. The selected item is drawn at full
 * strength, the others dimmed.
 */
public class BottomMenuItemView extends FrameLayout {
    private static final float ALPHA_SELECTED = 1.0f;
    private static final float ALPHA_NOT_SELECTED = 0.6f;

    private ImageView mIvIcon;
    private TextView mTvLabel;
    private TextView mTvUnreadCnt;

    /**
     * @param labelResId string resource of the label, 0 for none
     * @param iconResId drawable resource of the icon, 0 for none
     */
    public BottomMenuItemView(Context context, int labelResId, int iconResId) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.bottom_menu_item, this, true);
        mIvIcon = (ImageView) layout.findViewById(R.id.ivBottomMenuIcon);
        mTvLabel = (TextView) layout.findViewById(R.id.tvBottomMenuLabel);
        mTvUnreadCnt = (TextView) layout.findViewById(R.id.tvBottomMenuUnreadCnt);

        if (iconResId > 0) {
            mIvIcon.setImageResource(iconResId);
        } else {
            mIvIcon.setVisibility(View.GONE);
        }
        if (labelResId > 0) {
            mTvLabel.setText(labelResId);
        } else {
            mTvLabel.setVisibility(View.GONE);
        }
        setClickable(true);
        setSelected(false);
        setUnreadCnt(0);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        mIvIcon.setAlpha(selected ? ALPHA_SELECTED : ALPHA_NOT_SELECTED);
        mTvLabel.setAlpha(selected ? ALPHA_SELECTED : ALPHA_NOT_SELECTED);
    }

    /**
     * A count of 0 or less hides the badge; more than 99 shows "99+".
     */
    public void setUnreadCnt(int count) {
        if (count > 0) {
            mTvUnreadCnt.setText(count > 99 ? "99+" : String.valueOf(count));
            mTvUnreadCnt.setVisibility(View.VISIBLE);
        } else {
            mTvUnreadCnt.setVisibility(View.GONE);
        }
    }

    public CharSequence getLabel() {
        return mTvLabel.getText();
    }
}
