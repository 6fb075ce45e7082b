/*
 * Renders one reception menu button with a title, an optional sub title and an icon, configured
 * from a CustomMenuType. setMenuType fills the title text according to the menu language
 * preference, tags the view with its type for click handling, and tints the icon from a preference
 * colour code. changeDisplayPartsColor applies text and background colours. It reads the stored
 * menu type, so setMenuType must run first.
 */
package jp.raldatec.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.core.content.res.ResourcesCompat;

import jp.dranorel.R;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.raldatec.preference.PreferenceUtils;

/**
 * 受付端末用メニュー項目Viewコンポーネント
 */
public class ReceptionMenuView extends RelativeLayout {

    private View root;

    private TextView mTvTitle;
    private TextView mTvTitle_sub;
    private ImageView mIvIcon;

    private PreferenceUtils.CustomMenuType mMenuType;

    public ReceptionMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        root = inflater.inflate(R.layout.reception_view_topmenu_item, this, true);

        mTvTitle = (TextView) root.findViewById(R.id.tvTitle);
        mTvTitle_sub = (TextView) root.findViewById(R.id.tvTitle_sub);
        mIvIcon = (ImageView) root.findViewById(R.id.ivIcon);
    }

    public void setMenuType(PreferenceUtils.CustomMenuType menuType) {
        mMenuType = menuType;

        // TopMenuFragment.onClick reads this tag to find out which menu was pressed.
        setTag(mMenuType);

        if (mMenuType.isShowTitle()) {
            String title = null;
            String subTitle = null;
            // EN_JA falls through to EN on purpose: the Japanese title goes into the sub title and
            // the English title into the main line. Any other language shows the Japanese title
            // alone.
            switch (PreferenceUtils.getMenuLanguage()) {
                default:
                    title = mMenuType.getTitle_ja();
                    break;
                case EN_JA:
                    subTitle = mMenuType.getTitle_ja();
                case EN:
                    title = mMenuType.getTitle_en();
                    break;
            }

            mTvTitle.setText(title);
            mTvTitle.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(subTitle)) {
                mTvTitle_sub.setVisibility(View.GONE);
            } else {
                // A sub title longer than two characters gets a line break after its second
                // character. For example, "ABCD" becomes "AB\nCD"; a two-character sub title is
                // left unchanged.
                if (subTitle.length() > 2) {
                    StringBuilder sb = new StringBuilder(subTitle);
                    sb.insert(2, "\n");
                    subTitle = sb.toString();
                }
                mTvTitle_sub.setText(subTitle);
                mTvTitle_sub.setVisibility(View.VISIBLE);
            }
        } else {
            mTvTitle.setVisibility(View.GONE);
            mTvTitle_sub.setVisibility(View.GONE);
        }

        // 0 marks "no icon": QRREADER leaves it at 0, so the image is cleared below.
        int resId = 0;
        switch (mMenuType) {
            case GENERAL_RECEPTION:
            case DELIVERY_RECEPTION:
                resId = R.drawable.reception_menuicon_call;
                break;
            case QRREADER:
                // no icon
                break;
            default:
                resId = R.drawable.reception_menuicon_arrow;
                break;
        }

        if (resId > 0) {
            try {
                Resources res = getContext().getResources();
                // Long.decode accepts forms such as "#FF0000FF" or "0xFF0000FF". Parsing as long
                // lets values above the int range through, and the cast keeps the low 32 bits
                // (4278190335 becomes -16776961). Any failure falls back to the untinted icon.
                long color = Long.decode(PreferenceUtils.getMenuIconColorCode());
                Drawable d = ResourcesCompat.getDrawable(res, resId, null);
                d.setTint((int) color);
                mIvIcon.setImageDrawable(d);
            } catch (Exception ignore) {
                mIvIcon.setImageResource(resId);
            }
        } else {
            mIvIcon.setImageDrawable(null);
        }
    }

    public void changeDisplayPartsColor(@ColorInt int textColor, @ColorInt int bgColor, @ColorInt int bgColorActive) {
        mTvTitle.setTextColor(textColor);
        mTvTitle_sub.setTextColor(textColor);
        // A background image set on the menu type takes precedence, and the background colours are
        // then unused. The text colours apply either way.
        Drawable bgImg = mMenuType.getBgImg();
        if (bgImg != null) {
            root.setBackground(bgImg);
        } else {
            RoundRectSelectorDrawable background = new RoundRectSelectorDrawable(bgColor, bgColorActive, 0, 0.0f);
            root.setBackground(background);
        }
    }
}
