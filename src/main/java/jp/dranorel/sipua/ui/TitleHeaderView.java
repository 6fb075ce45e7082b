/*
 * Header bar with a left menu, a title shown as either text or an image, and a right menu that can
 * open a popup menu. The constructors inflate a fixed layout into this view and then apply any
 * styled XML attributes, and the setters change the same child views at runtime. createPopupMenu
 * builds a PopMenuWindow anchored to the right menu and makes a right-menu click show it. The menu
 * item setters forward to that popup, and detaching the view dismisses the popup if it is showing.
 */
package jp.dranorel.sipua.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.dranorel.DranoRelApp;
import jp.dranorel.sipua.R;

public class TitleHeaderView extends RelativeLayout {
    protected static final String androidns = "http://schemas.android.com/apk/res/android";
    private final Context mContext;
    private TextView leftMenu;
    private TextView tvTitle;
    private TextView rightMenu;
    private ImageView ivTitleImg;

    private PopMenuWindow mPopupMenu = null;

    public TitleHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext =context;
        init(attrs);
    }

    public TitleHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext =context;
        init(attrs);
    }

    public TitleHeaderView(Context context){
        super(context);
        mContext =context;
        init(null);
    }

    private void init(AttributeSet attrs){
        LayoutInflater li = LayoutInflater.from(mContext);
        // Attaching to this view puts the children inside the header, so findViewById on the
        // returned view finds them.
        View view = li.inflate(R.layout.header_titleheaderview, this, true);

        leftMenu = (TextView)view.findViewById(R.id.headerLeftMenu);
        rightMenu = (TextView)view.findViewById(R.id.headerRightMenu);
        tvTitle=(TextView)view.findViewById(R.id.tvHeaderTitle);
        ivTitleImg=(ImageView)view.findViewById(R.id.ivHeaderImg);

        // A view built in code has no attributes, so its children keep the layout's defaults.
        if (attrs==null) return;

        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.TitleHeaderView);

        // 左メニューのタイトル
        int resId=a.getResourceId(1, 0);
        // Attributes are read by their position in R.styleable.TitleHeaderView. A menu is made
        // visible only when a resource is given, so an unset menu keeps the layout's visibility.
        if (resId>0){
            leftMenu.setText(resId);
            leftMenu.setVisibility(View.VISIBLE);
        }

        // 左メニューのアイコン
        resId=a.getResourceId(0, 0);
        if (resId>0){
            // The left menu's icon is drawn to the left of its text, while the right menu's icon
            // goes to the right.
            leftMenu.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
            leftMenu.setVisibility(View.VISIBLE);
        }

        // 右メニューのタイトル
        resId=a.getResourceId(3, 0);
        if (resId>0){
            rightMenu.setText(resId);
            rightMenu.setVisibility(View.VISIBLE);
        }
        // 右メニューのアイコン
        resId=a.getResourceId(2, 0);
        if (resId>0){
            rightMenu.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
            rightMenu.setVisibility(View.VISIBLE);
        }

        // タイトル画像、なければタイトル文字列
        resId=a.getResourceId(4, 0);
        // A title image takes precedence; the text attribute is read only when no image is given.
        if (resId>0){
            ivTitleImg.setImageResource(resId);
        }else{
            resId=a.getResourceId(5, 0);
            if (resId>0)tvTitle.setText(resId);
        }

        // Recycling hands the TypedArray back for reuse, so it must not be read after this.
        a.recycle();
    }

    /**
     * Setting text clears the image and setTitleImage clears the text, so only one form of title
     * shows.
     */
    public void setTitle(String title){
        tvTitle.setText(title);
        ivTitleImg.setImageDrawable(null);
    }
    public void setTitleImage(int resId){
        ivTitleImg.setImageResource(resId);
        tvTitle.setText(null);
    }
    public void setLeftMenuVisibility(int visibility){
        leftMenu.setVisibility(visibility);
    }
    public void setRightMenuVisibility(int visibility){
        rightMenu.setVisibility(visibility);
    }
    public void setLeftMenuIcon(int resId){
        leftMenu.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
    }
    public void setRightMenuIcon(int resId){
        rightMenu.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    public void setLeftMenuIcon(Drawable d){
        leftMenu.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
    }
    public void setRightMenuIcon(Drawable d){
        rightMenu.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
    }
    public void setLeftMenuTitle(String title){
        leftMenu.setText(title);
    }
    public void setRightMenuTitle(String title){
        rightMenu.setText(title);
    }
    /**
     * A null listener is ignored, so these setters cannot clear a listener; each returns this for
     * chaining.
     */
    public TitleHeaderView setLeftMenuClickListener(OnClickListener listener){
        if (listener!=null)leftMenu.setOnClickListener(listener);
        return this;
    }
    public TitleHeaderView setTitleClickListener(OnClickListener listener){
        if (listener!=null) {
            tvTitle.setOnClickListener(listener);
            ivTitleImg.setOnClickListener(listener);
        }
        return this;
    }
    public TitleHeaderView setRightMenuClickListener(OnClickListener listener){
        if (listener!=null)rightMenu.setOnClickListener(listener);
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dismissing here keeps the popup from staying on screen after the header leaves its
        // window.
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        }
    }

    public void createPopupMenu(Activity activity,int menuresource, PopMenuWindow.PopMenuListener listener){
        createPopupMenu(activity, menuresource, listener, PopMenuWindow.DEFAULT_WIDTH);
    }

    public void createPopupMenu(Activity activity,int menuresource, PopMenuWindow.PopMenuListener listener, int width){
        // An id of 0 or less builds no popup and leaves the right menu's listener as it was;
        // otherwise any earlier popup is replaced and a right-menu click shows the new one.
        if(menuresource>0){
            mPopupMenu = new PopMenuWindow(activity, menuresource, rightMenu, width);
            mPopupMenu.setMenuListener(listener);
            setRightMenuClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu();
                }
            });
        }
    }

    public void showPopupMenu(){
        if (mPopupMenu!=null){

            mPopupMenu.show();
        }
    }

    /**
     * Needs createPopupMenu to have built the popup first, because mPopupMenu is null until then.
     */
    public void setMenuVisible(int itemId, boolean visible){
        mPopupMenu.setMenuVisible(itemId,visible);
    }

    public void setMenuEnabled(int itemId, boolean enabled){
        mPopupMenu.setMenuEnabled(itemId,enabled);
    }

    public void setMenuTitle(int itemId, int titleRes){
        String title = null;
        // A non-positive id does nothing; otherwise the string is resolved through the application
        // instance and set on the item.
        if (titleRes > 0) {
            title = DranoRelApp.getInstance().getString(titleRes);
        }
        if (titleRes > 0) {
            setMenuTitle(itemId, title);
        }
    }

    public void setMenuTitle(int itemId, String title){
        mPopupMenu.setMenuTitle(itemId,title);
    }
}
