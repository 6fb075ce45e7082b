/*
 * Renders one reception list row with a name line and a sub-text line, bound from a department,
 * section, staff or key-index object. Each setter stores the bound object as the row's tag so
 * click handling can recover it; clearInfo resets the tag and both texts. Colours are applied
 * separately through changeDisplayPartsColor.
 */
package jp.raldatec.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import jp.dranorel.R;
import jp.dranorel.sipua.ui.RoundRectSelectorDrawable;
import jp.raldatec.management.data.DepartmentInfo;
import jp.raldatec.management.data.KeyIndex;
import jp.raldatec.management.data.SectionInfo;
import jp.raldatec.management.data.StaffInfo;

/**
 * View component.
 */
public class ReceptionListItemView extends LinearLayout {

    private LinearLayout root;
    private TextView mTvName;
    private TextView mTvSubText;

    public ReceptionListItemView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        root = (LinearLayout) inflater.inflate(R.layout.reception_view_list_item, this, true);
        mTvName = (TextView) root.findViewById(R.id.tvName);
        mTvSubText = (TextView) root.findViewById(R.id.tvSubtext);
    }

    public void setDepartmentInfo(DepartmentInfo info) {
        // The bound object becomes the tag, and each setter replaces the previous one. A click
        // handler can read it back with getTag.
        root.setTag(info);
        mTvName.setText(info.getName());
        mTvSubText.setText(info.getSubText());
    }

    public void setSectionInfo(SectionInfo info) {
        root.setTag(info);
        mTvName.setText(info.getName());
        // Sections have no sub text, so any text left from an earlier binding is cleared.
        mTvSubText.setText(null);
    }

    public void setStaffInfo(StaffInfo info) {
        root.setTag(info);
        mTvName.setText(info.getDisplayName());
        mTvSubText.setText(info.getSubText());
    }

    public void setKeyIndex(KeyIndex idx) {
        root.setTag(idx);
        mTvName.setText(idx.getDisplayText());
        // Indexes below 10 show the shared string resource as sub text, and higher indexes show
        // none. For example, index 3 shows it and index 12 leaves the line blank.
        if (idx.getIndex() < 10) {
            mTvSubText.setText(R.string.reception_search_initial_column);
        } else {
            mTvSubText.setText(null);
        }
    }

    public void clearInfo() {
        root.setTag(null);
        mTvName.setText(null);
        mTvSubText.setText(null);
    }

    public void changeDisplayPartsColor(@ColorInt int textColor, @ColorInt int bgColor, @ColorInt int bgColorActive) {
        mTvName.setTextColor(textColor);
        mTvSubText.setTextColor(textColor);

        // A new selector drawable is built on every call, combining the normal and active
        // background colours for the pressed state.
        RoundRectSelectorDrawable background = new RoundRectSelectorDrawable(bgColor, bgColorActive, 0xFFaaaaaa, 0.0f);
        root.setBackground(background);
    }
}
