/*
 * Resizes an ImageView to a square whose side is the display width in pixels divided by scale,
 * writing the width and height into its existing layout params.
 */
package jp.dorleria.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * This class is used to assist handling layouts
 *
 */
public class LayoutHelper {

    public static void scaleWidthAndHeightRelativeLayout(Context context, float scale, ImageView imageView){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int dispWidth = displayMetrics.widthPixels;
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // Example: a 1080 px wide display with scale 3 gives 360; the int cast drops any fraction.
        int finalSize = (int)(dispWidth / scale);

        lp.width = finalSize;
        lp.height = finalSize;
        imageView.setLayoutParams(lp);
    }

    public static void scaleWidthAndHeightLinearLayout(Context context, float scale, ImageView imageView) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int dispWidth = displayMetrics.widthPixels;
        // The cast throws ClassCastException unless the view's params are
        // LinearLayout.LayoutParams.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        int finalSize = (int)(dispWidth / scale);
        lp.width = finalSize;
        lp.height = finalSize;
        imageView.setLayoutParams(lp);

    }


}
