/*
 * Hosts the contacts screen: a FragmentTabHost with four fragment tabs (contacts, shared contacts,
 * call history, favorites) and a separate dialer button that opens the DranoRel activity instead
 * of switching tabs. The static currentTab carries the tab to show: onCreate clears it, onStart
 * may set it from the incoming intent through showSpecificTab, and onResume fills it from the
 * stored first-menu preference when it is still null, then selects it by tag. Each tab change
 * writes the chosen tag back to that preference. Insert and edit intents are forwarded to an edit
 * activity. Key events go first to the visible BaseFragment, then to the hardware-key handling
 * here.
 */
package jp.alrinor;

import android.content.Intent;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager.BackStackEntry;
import androidx.fragment.app.FragmentTabHost;

import jp.alrinor.PhoneUtils.HardwareKeyCode;
import jp.alrinor.callhistory.CallHistoryFragment;
import jp.alrinor.contacts.ContactEditActivity;
import jp.alrinor.contacts.ContactInfoFragment;
import jp.alrinor.contacts.ContactListFragment;
import jp.alrinor.contacts.FavoriteListFragment;
import jp.alrinor.sharedcontacts.SharedContactListFragment;
import jp.alrinor.ui.BaseFragment;
import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.PackageUtils;
import jp.dranorel.activity.BaseFragmentActivity;
import jp.dranorel.preference.MotSettings;
import jp.dranorel.sipua.ui.BottomMenuItemView;
import jp.dranorel.sipua.ui.DranoRel;

public class AlriNor extends BaseFragmentActivity{
    public static final String TAG = "AlriNor";

    private static final String TAB_DIALER = "dialer";
    
    public static final String TAB_ID_CONTACTS = "contact";

    public static final String TAB_ID_SHARED_CONTACTS = "sharedContact";

    public static final String TAB_ID_HISTORY = "history";

    /** remember current tab. */
    private static String currentTab;
    
    public static final String TAB_ID_FAVORITE = "favorite";
    
    /** tab filed. */
    private LinearLayout mTabField;
    
    private FragmentTabHost tabHost;
    /**
     * Not a TabSpec indicator: it is added straight to mTabField, and onResume hides it when the
     * smart menu home is enabled.
     */
    private View tab_dialer;
    
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(jp.dranorel.R.layout.activity_alrinor);
        
        mTabField= (LinearLayout)findViewById(jp.dranorel.R.id.tabField);
        
        // For entrance package types the whole tab bar starts hidden, dialer button included;
        // setEnableTabs can show it again.
        if (PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE)
                || PackageUtils.isPackageType(PackageUtils.PackageType.MOT_ENTRANCE_CLIENT)) {
            mTabField.setVisibility(View.GONE);
        }
        
        tabHost = (FragmentTabHost)findViewById(jp.dranorel.R.id.tabhost);
        // setup must run before any addTab. Tab fragments are placed in the content container,
        // while dispatchKeyEvent checks a separate root container first.
        tabHost.setup(this, getSupportFragmentManager(),jp.dranorel.R.id.content);
        
        /* Get custom theme */
        TypedArray themeArray = obtainStyledAttributes(null, jp.dranorel.sipua.R.styleable.CustomTheme);

        //contact tab
        TabSpec contactTab = tabHost.newTabSpec(TAB_ID_CONTACTS);
        // Each indicator takes two resource ids from the custom theme. getResourceId returns the
        // default 0 when the theme does not define that attribute.
        contactTab.setIndicator(createTabView(
                themeArray.getResourceId(144, 0), 
                themeArray.getResourceId(138, 0)));
        
        // share tab
        TabSpec shareTab = tabHost.newTabSpec(TAB_ID_SHARED_CONTACTS);
        shareTab.setIndicator(createTabView(
                themeArray.getResourceId(147, 0)
                , themeArray.getResourceId(141, 0)));

        //history tab
        TabSpec historyTab = tabHost.newTabSpec(TAB_ID_HISTORY);
        historyTab.setIndicator(createTabView(
                themeArray.getResourceId(143, 0), 
                themeArray.getResourceId(137, 0)));
        
        //Favorite tab
        TabSpec favoriteTab = tabHost.newTabSpec(TAB_ID_FAVORITE);
        favoriteTab.setIndicator(createTabView(
                themeArray.getResourceId(146, 0),
                themeArray.getResourceId(140, 0)));
        
        //dialer tab
        tab_dialer = createTabView(
                themeArray.getResourceId(145, 0),
                themeArray.getResourceId(139, 0));
        // The dialer is never registered with the tab host, so clicking it starts the DranoRel
        // activity and does not swap a fragment.
        tab_dialer.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DranoRel.class);
                startActivity(intent);
            }
        });
        
        // Recycled only after the last getResourceId call, because a TypedArray must not be read
        // after recycle.
        themeArray.recycle();

        // add fragment to tab.

        TabSpec[] arrayTabSpec = {contactTab, shareTab, historyTab, favoriteTab};
        // Specs are matched to fragment classes by identity, and tabs are added in array order;
        // the final else covers the favorite spec. The null args bundle means each fragment is
        // created without arguments.
        for(TabSpec tab : arrayTabSpec) {
            Class<? extends Fragment> receivedClass;
            // check which tab. and set Fragment class.
            if(tab.equals(contactTab)) {
                receivedClass = ContactListFragment.class;
            }else if(tab.equals(shareTab)) {
                receivedClass = SharedContactListFragment.class;
            }else if(tab.equals(historyTab)) {
                receivedClass = CallHistoryFragment.class;
            }else {
                receivedClass = FavoriteListFragment.class;
            }
            tabHost.addTab(tab, receivedClass, null);
        }

        // Zero width with weight 1 makes the button's width come from its weight, so it shares
        // leftover space with any other weighted children.
        LayoutParams param = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        param.weight = 1;
        // The index argument is LayoutParams.MATCH_PARENT, whose value is -1. addView treats -1 as
        // append, so the button goes after the existing children.
        mTabField.addView(tab_dialer,LayoutParams.MATCH_PARENT,param);

        // set tab listener
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            
            @Override
            public void onTabChanged(String tabId) {
                currentTab = tabId;
                // Saving every change makes the last selected tab the starting tab the next time
                // the activity is created, because onResume reads the preference whenever
                // currentTab is null.
                MotSettings.Contact.setFirstMenuTab(currentTab);
            }
        });
        // currentTab is static, so without this reset a value left by an earlier instance would
        // skip the preference lookup in onResume.
        currentTab = null;
    }
    /**
     * The argument order changes here: resId is passed after labelId to the BottomMenuItemView
     * constructor.
     */
    private View createTabView(int resId, int labelId){
        return new BottomMenuItemView(this,labelId,resId);
        
    }
    @Override
    protected void onStart(){
        super.onStart();
        // The intent may have been replaced by onNewIntent, or by a bare ACTION_VIEW intent after
        // an earlier onStart handled it.
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action == null) {
            action = Intent.ACTION_VIEW;
        }

        Bundle param = new Bundle();
        param.putString("action", action);
        if (intent.getData() != null) {
            param.putString("uri", intent.getDataString());
        }

        if (Intent.ACTION_INSERT.equals(action)
                || Intent.ACTION_EDIT.equals(action)
                || Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
            param.putBundle("extras", intent.getExtras());
            // The forwarded intent copies the original's extras and types its data as a single
            // contact item.
            Intent editActivityIntent = new Intent(action);
            editActivityIntent.setDataAndType(intent.getData(), "vnd.android.cursor.item/contact");
            editActivityIntent.putExtras(intent);
            // When the settings allow another app, no class is set and the system resolves the
            // edit action; otherwise the request goes to ContactEditActivity.
            if (MotSettings.Contact.useOtherAppForEditContact() == false) {
                editActivityIntent.setClass(this, ContactEditActivity.class);
            }
            startActivity(editActivityIntent);
            // Replaces the intent with a bare VIEW so a later onStart does not open the edit
            // screen again for the same request.
            setIntent(new Intent(Intent.ACTION_VIEW));
        }
        else if (Intent.ACTION_VIEW.equals(action)
                || Intent.ACTION_MAIN.equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String host = uri.getHost();
                // Only a URI whose host is com.android.contacts opens ContactInfoFragment on top,
                // with the bundle holding "action" and "uri". Other URIs leave the tabs unchanged.
                if ("com.android.contacts".equals(host)) {
                    ContactInfoFragment contactInfoFragment = new ContactInfoFragment();
                    Utility.showFragmentToTop(this, contactInfoFragment, param);
                }
            }
            else {
                // Without a URI, the MIME type picks the tab. For example, type
                // vnd.android.cursor.dir/calls selects history. The shared-contacts and favorite
                // cases compare the type with the tab tags themselves, and any other type changes
                // nothing.
                String type = intent.getType();
                if ("vnd.android.cursor.dir/calls".equals(type)){
                    showSpecificTab(TAB_ID_HISTORY);
                }else if ("vnd.android.cursor.dir/contact".equals(type) || "vnd.android.cursor.dir/raw_contact".equals(type)){
                    showSpecificTab(TAB_ID_CONTACTS);
                }else if(TAB_ID_SHARED_CONTACTS.equals(type)) {
                    showSpecificTab(TAB_ID_SHARED_CONTACTS);
                }else if(TAB_ID_FAVORITE.equals(type)) {
                    showSpecificTab(TAB_ID_FAVORITE);
                }
            }
        }
    }
    
    /** 
     * private method to change tab.
     * @param specificTab tab name. f.e. "contact"
     */
    private void showSpecificTab(String specificTab) {
        FragmentManager fm = getSupportFragmentManager();
        // Popping inclusively from the oldest entry clears the whole back stack, which removes any
        // fragment shown above the tabs. The tab itself is selected later, in onResume, which runs
        // after onStart.
        if (fm.getBackStackEntryCount() > 0) {
            BackStackEntry backstackEntry = fm.getBackStackEntryAt(0);
            getSupportFragmentManager().popBackStack(backstackEntry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Resetting the intent keeps a later onStart from routing to this tab again.
        setIntent(new Intent(Intent.ACTION_VIEW));
        currentTab = specificTab;
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        // Checked on every resume. Nothing here makes the button visible again.
        if (GlobalParam.useSmartMenuHome()) {
            tab_dialer.setVisibility(View.GONE);
        }
        // set tab start fragment.

        if(currentTab == null) {
            // load preference
            // if invalid result from preference, set contact tab.
            String intent = MotSettings.Contact.getFirstMenuTab();
            
            // The preference may hold a numeric code or a tab tag. A code is mapped and saved back
            // as the tag: stored "1" becomes TAB_ID_HISTORY and is rewritten as "history", so
            // later reads take the else branch. Codes other than 0 to 2 fall back to contacts.
            if(TextUtils.isDigitsOnly(intent)) {
                int firstMenuType = Integer.valueOf(intent);
                switch (firstMenuType) {
                case 0:
                    currentTab = TAB_ID_CONTACTS;
                    break;
                case 1:
                    currentTab = TAB_ID_HISTORY;
                    break;
                case 2:
                    currentTab = TAB_ID_FAVORITE;
                    break;
                default:
                    currentTab = TAB_ID_CONTACTS;
                }
                MotSettings.Contact.setFirstMenuTab(currentTab);
            }else {
                currentTab = intent; 
            }
        }

        // Every tab switch requested through currentTab, whether from the intent or from the
        // preference, happens here.
        tabHost.setCurrentTabByTag(currentTab);
    }
    @Override
    protected void onStop(){
        super.onStop();
    }
    
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Fragment fragment = null;
        // A fragment in the root container sits over the tabs and gets the key first; otherwise
        // the active tab's fragment in the content container does. Either one must be a
        // BaseFragment, or the cast throws ClassCastException.
        fragment = (Fragment)getSupportFragmentManager().findFragmentById(jp.dranorel.R.id.root);
        if (fragment == null) {
            fragment = (Fragment)getSupportFragmentManager().findFragmentById(jp.dranorel.R.id.content);
        }
        if (fragment != null) {
            if (((BaseFragment)fragment).dispatchKeyEvent(event)) {
                return true;
            }
        }
        // Only key-up events are handled below. Down events and keys left unhandled reach the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {

            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_HOME) {
                // Home starts the home activity and finishes this one.
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
                finish();
                return true;
            }
            else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (GlobalParam.isIgnoreBackKeyLongPressEvent(event)) {
                    return true;
                }
                // With a fragment in the root container, the default dispatch handles Back.
                if (getSupportFragmentManager().findFragmentById(jp.dranorel.R.id.root) != null) {
                    return super.dispatchKeyEvent(event);
                }
                else {
                    //ListFragmentにいる場合はデフォルトランチャーに戻る
                    startActivity(DranoRelApp.createLauncherActivityIntent());
                    finish();
                }
                return true;
            }
            else {
                // Keys missing from hardwareKeyMap fall through to the default dispatch at the
                // end.
                HardwareKeyCode hardwareKeyCode =
                        PhoneUtils.hardwareKeyMap.get(event.getKeyCode());
                if (hardwareKeyCode != null) {
                    switch (hardwareKeyCode) {
                    // These hardware keys are consumed and do nothing on this screen.
                    case PHONEBOOK:
                    case CONFERENCE:
                    case MSG:
                        return true;
                    case HEADSET:
                    case SPEAKER:
                        // Only GRANDSTREAM phones switch audio to the headset or speaker before
                        // the dialer opens; other phone types just open it.
                        if (PhoneUtils.isPhoneType(PhoneUtils.Type.GRANDSTREAM)) {
                            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                            if (hardwareKeyCode == HardwareKeyCode.HEADSET) {
                                audioManager.setWiredHeadsetOn(true);
                            }
                            else {
                                audioManager.setSpeakerphoneOn(true);
                            }
                        }
                        // fall through: open the dialer
                    case SEND:
                        Intent intent = new Intent(AlriNor.this, DranoRel.class);
                        startActivity(intent);
                        return true;
                    default:
                        return super.dispatchKeyEvent(event);
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
    
    
    /**
     * set visible tab field.
     * @param enable visible tabfield
     */
    public void setEnableTabs(boolean enable) {
        // Hiding the field also hides the dialer button, which onCreate placed inside it.
        int visibility = enable ? View.VISIBLE: View.GONE;
        mTabField.setVisibility(visibility);
    }
}
