package jp.dorleria.popupmenu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.dranorel.R;

/**
 * QuickAction popup, shows action list as icon and text.
 */
public class QuickAction extends CustomPopupWindow {

    private final View root;
    private final ImageView mArrowUp;
    private final ImageView mArrowDown;
    private final LayoutInflater inflater;
    private final Context context;
    
    protected static final int ANIM_GROW_FROM_LEFT = 1;
    protected static final int ANIM_GROW_FROM_RIGHT = 2;
    protected static final int ANIM_GROW_FROM_CENTER = 3;
    protected static final int ANIM_AUTO = 4;
    
    private int animStyle;
    private boolean animateTrack;
    private ViewGroup mTrack;
    private final Animation mTrackAnim;
    
    private ArrayList<ActionItem> actionList;
    
    protected OnMenuSelectListener menuListener = null;
    
    /**
     * The root layout and track are inflated once here; action item views are added to mTrack when
     * show runs.
     */
    public QuickAction(View anchor) {
        super(anchor);
        actionList = new ArrayList<ActionItem>();
        context = anchor.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        root = (ViewGroup) inflater.inflate(R.layout.quickaction, null);
        
        mArrowDown = (ImageView) root.findViewById(R.id.arrow_down);
        mArrowUp = (ImageView) root.findViewById(R.id.arrow_up);
        // default content view
        setContentView(root);
        
        mTrackAnim = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.rail);

        // Overshoots and settles: t=0 gives -0.01, the peak of 1.2 comes at t of about 0.71 (1.1 /
        // 1.55), and t=1 gives 0.9975.
        mTrackAnim.setInterpolator(new Interpolator() {
            public float getInterpolation(float t) {
                // Pushes past the target area, then snaps back into place.
                // Equation for graphing: 1.2-((x*1.55)-1.1)^2
                final float inner = (t * 1.55f) - 1.1f;

                return 1.2f - inner * inner;
            }
        });
        
        mTrack = (ViewGroup) root.findViewById(R.id.tracks);
        
        // default AnimationStyle
        animStyle = ANIM_AUTO;
        animateTrack = true;
    }
    
    public void animateTrack(boolean animateTrack) {
        this.animateTrack = animateTrack;
    }
    
    /**
     * Set animation style
     * 
     * @param animStyle
     *            one of the ANIM_* styles
     */
    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }
    
    protected void addActionItem(ActionItem action) {
        actionList.add(action);
    }
    
    public void addItem(Context context, int id, int titleStringId, int iconId, View.OnClickListener listener) {
        // Only positive ids are loaded; 0 or a negative id means no icon.
        Drawable icon = iconId > 0 ? context.getResources().getDrawable(iconId) : null;
        addActionItem(createActionItem(id, context.getString(titleStringId), icon, listener));
    }
    
    /**
     * Show quickaction popup. Popup is automatically positioned, on top or bottom of anchor view.
     */
    public void show() {
        preShow();
        
        int xPos, yPos, trackHorStartPos;
        
        boolean onTop = true;
        
        int[] location = new int[2];
        
        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        createActionList();
        
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        
        root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidth = root.getMeasuredWidth();
        int rootHeight = root.getMeasuredHeight();
        
        // The popup is centred horizontally on the screen regardless of where the anchor sits.
        int screenWidth = windowManager.getDefaultDisplay().getWidth();

        // center the popup horizontally on screen
        xPos = (screenWidth - rootWidth) / 2;
        
        yPos = anchorRect.top - rootHeight;
        
        // not enough room above the anchor, show the popup below it
        if (rootHeight > anchorRect.top) {
            yPos = anchorRect.bottom;
            onTop = false;
        }

        // The down arrow is used when the popup is above, so the arrow points at the anchor either
        // way.
        showArrow(((onTop) ? R.id.arrow_down : R.id.arrow_up), anchorRect.centerX());
        
        trackHorStartPos = anchorRect.centerX();
        
        setAnimationStyle(screenWidth, trackHorStartPos, onTop);
        
        window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
        
        if (animateTrack) {
            mTrack.startAnimation(mTrackAnim);
        }
    }
    
    /**
     * Set animation style
     * 
     * @param screenWidth
     *            screen width
     * @param requestedX
     *            distance from left edge
     * @param onTop
     *            flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
     */
    private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
        // The arrow's left edge, found by subtracting half the arrow width from requestedX.
        int arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;
        
        switch (animStyle) {
        case ANIM_GROW_FROM_LEFT:
            window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
            break;
                
        case ANIM_GROW_FROM_RIGHT:
            window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
            break;
                
        case ANIM_GROW_FROM_CENTER:
            window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
            break;
            
        case ANIM_AUTO:
            // With screenWidth 1080, an arrowPos of 270 or less grows from the left, 271 to 809
            // from the centre, and 810 or more from the right. 3 * (1080 / 4) = 810.
            if (arrowPos <= screenWidth / 4) {
                window.setAnimationStyle(((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left));
            } else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
                window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
            } else {
                window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
            }
            
            break;
        }
    }

    /**
     * Create action list
     */
    private void createActionList() {
        View view;
        String title;
        Drawable icon;
        View.OnClickListener listener;
        
        // Items are inserted from index 1, after the track's first child. The track must already
        // have at least one child, because addView throws when the index exceeds the child count.
        int pos = 1;
        
        for (int i = 0; i < actionList.size(); i++) {
            title = actionList.get(i).getTitle();
            icon = actionList.get(i).getIcon();
            listener = actionList.get(i).getListener();
            
            view = getActionItem(title, icon, listener);
            
            view.setFocusable(true);
            view.setClickable(true);
            
            mTrack.addView(view, pos);

            pos++;
        }
    }
    
    /**
     * Get action item {@link View}
     * 
     * @param title
     *            Action item title
     * @param icon
     *            {@link Drawable} action item icon
     * @param listener
     *            {@link View.OnClickListener} action item listener
     * @return action item {@link View}
     */
    private View getActionItem(String title, Drawable icon, View.OnClickListener listener) {
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.quickaction_item, null);
        
        ImageView img = (ImageView) container.findViewById(com.amalgam.R.id.icon);
        TextView text = (TextView) container.findViewById(com.amalgam.R.id.title);
        
        if (icon != null) {
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }
        
        if (title != null) {
            text.setText(title);
        } else {
            text.setVisibility(View.GONE);
        }
        
        if (listener != null) {
            container.setOnClickListener(listener);
        }
        
        return container;
    }
    
    /**
     * Show arrow
     * 
     * @param whichArrow
     *            arrow type resource id
     * @param requestedX
     *            distance from left screen
     */
    private void showArrow(int whichArrow, int requestedX) {
        final View showArrow = (whichArrow == R.id.arrow_up) ? mArrowUp : mArrowDown;
        final View hideArrow = (whichArrow == R.id.arrow_up) ? mArrowDown : mArrowUp;

        // Both arrows are positioned using the up arrow's width.
        final int arrowWidth = mArrowUp.getMeasuredWidth();
        
        showArrow.setVisibility(View.VISIBLE);
        
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
        
        // Centres the arrow on requestedX, e.g. an x of 500 with a 40 px arrow gives a margin of
        // 480.
        param.leftMargin = requestedX - arrowWidth / 2;
        
        // INVISIBLE keeps the hidden arrow's space in the layout, unlike GONE.
        hideArrow.setVisibility(View.INVISIBLE);
    }

    /**
     * Create {@link ActionItem} with custom icon and text
     * 
     * @param id
     *            the action item ID.
     * @param title
     *            the action item title.
     * @param icon
     *            {@link Drawable} action item icon.
     * @param listener
     *            click Listener.
     * @return action item instance
     */
    protected ActionItem createActionItem(int id, final String title, Drawable icon, View.OnClickListener listener) {
        // An empty title is not set on the item. A null listener is replaced with one that
        // dismisses the popup and then notifies menuListener, if one is set.
        final ActionItem item = new ActionItem(id);
        
        if (!TextUtils.isEmpty(title)) {
            item.setTitle(title);
        }
        if (icon != null) {
            item.setIcon(icon);
        }
        // if listener is null, it means that the default behavior will be used.
        if (listener != null) {
            item.setOnClickListener(listener);
        } else {
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    dismiss();
                    if (menuListener != null)
                        menuListener.onSelect(QuickAction.this, item);
                }
            });
        }
        return item;
    }
    
    /**
     * Set listener for action item clicked.
     * 
     * @param listener
     *            Listener
     */
    public void setOnMenuSelectListener(OnMenuSelectListener listener) {
        menuListener = listener;
    }

    /**
     * Listener for item click
     */
    public interface OnMenuSelectListener {
        public void onSelect(QuickAction source, ActionItem item);
    }
}
