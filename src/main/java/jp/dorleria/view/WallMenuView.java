/*
 * Inflates the panel's buttons into this layout and maps each one to a Menu value, sending taps to
 * the activity found as the view's context. Visibility alone records whether the panel is open.
 */
package jp.dorleria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import jp.dorleria.WallActivityListener;
import jp.dranorel.R;

/**
 * The "+" panel under the wall's input field: emoticon, video, camera, gallery, location and
 * voice. A tap tells the WallActivityListener (the hosting activity) which one was chosen.
 */
public class WallMenuView extends LinearLayout {

    public enum Menu {
        EMOTICON,
        VIDEO,
        CAMERA,
        GALLERY,
        LOCATION,
        VOICE
    }

    /**
     * Paired with Menu by index, so this order must match the enum's declaration order and must
     * hold no more entries than Menu has values.
     */
    private static final int[] BUTTON_IDS = {
            R.id.btnWallMenuEmoticon, R.id.btnWallMenuVideo, R.id.btnWallMenuCamera,
            R.id.btnWallMenuGallery, R.id.btnWallMenuLocation, R.id.btnWallMenuVoice
    };

    private WallActivityListener mListener;

    public WallMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A context that does not implement WallActivityListener leaves mListener null, and taps
        // are then ignored.
        if (context instanceof WallActivityListener) {
            mListener = (WallActivityListener) context;
        }
    }

    /**
     * Builds the menu page (the activity's fragment manager hosts the panel).
     */
    public void setAdapter(FragmentManager fragmentManager) {
        // Cleared first, so a repeated call replaces the inflated buttons instead of adding a
        // second set.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.wall_menu_view, this, true);
        final Menu[] menus = Menu.values();
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            final Menu menu = menus[i];
            View button = findViewById(BUTTON_IDS[i]);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onWallMenuSelected(menu);
                    }
                }
            });
        }
    }

    public boolean isOpened() {
        return getVisibility() == View.VISIBLE;
    }

    public void open() {
        setVisibility(View.VISIBLE);
    }

    /**
     * GONE rather than INVISIBLE, so the closed panel takes no space in the layout.
     */
    public void close() {
        setVisibility(View.GONE);
    }
}
