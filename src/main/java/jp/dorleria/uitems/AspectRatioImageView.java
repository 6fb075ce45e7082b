package jp.dorleria.uitems;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView whose height follows the drawable's proportions at the given width.
 */
public class AspectRatioImageView extends ImageView {

        public AspectRatioImageView(Context context) {
            super(context);
        }

        public AspectRatioImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        /**
         * Height ignores heightMeasureSpec and uses integer math. Example: width 1080 with a
         * 400x300 drawable gives 1080 * 300 / 400 = 810.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            //THIS METHOD KEEPS ASPECT RATIO WHILE SCALING

            //check if current drawable !null
            if (getDrawable() != null && getDrawable().getIntrinsicWidth() > 0 && getDrawable().getIntrinsicHeight() > 0)

            {
                // Get the width, which self-adjusts to the image aspect ratio.
                int width = View.MeasureSpec.getSize(widthMeasureSpec);

                // Calculate the height by the aspect ratio
                int height = width * getDrawable().getIntrinsicHeight() / getDrawable().getIntrinsicWidth();

                // Set the image view's dimensions
                setMeasuredDimension(width, height);
            } else
            {   //getdrawble=null ,in case it's still not initialize
                setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
            }

        }
    }
