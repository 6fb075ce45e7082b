/*
 * Hosts one fragment chosen by intent extras; here that is a QR code view built from a title, a
 * data string and a size. getShowQRCodeIntent writes those extras. checkIntent, run from both
 * onCreate and onNewIntent, reads them, replaces the content and bottom-menu fragments, and clears
 * the held intent. When no content fragment results, the activity finishes. The smart-menu-home
 * setting decides what the header's left button does and whether the bottom menu area shows on
 * each resume.
 */
package jp.dranorel.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.dranorel.GlobalParam;
import jp.dranorel.DranoRelApp;
import jp.dranorel.R;
import jp.dranorel.fragment.BottomMenuFragment;
import jp.dranorel.fragment.ShowQRFragment;
import jp.dranorel.preference.FunctionMenu;
import jp.dranorel.sipua.ui.TitleHeaderView;

public class ShowFragmentActivity extends BaseFragmentActivity {
  private static final String EXTRA_FUNCTION = "functionMenu";
  private static final String EXTRA_TITLE = "title";
  private static final String EXTRA_DATA = "data";
  private static final String EXTRA_SIZE = "size";

  private TitleHeaderView mTitleHeader;
  private View mFragmentField;
  private View mBottomMenuField;

  public static Intent getShowQRCodeIntent(String titleText, String url, int size) {
    Intent intent = new Intent(DranoRelApp.getInstance(), ShowFragmentActivity.class);
    // The menu is stored as its enum ordinal, which checkIntent turns back into the enum with
    // FunctionMenu.fromOrdinal.
    intent.putExtra(EXTRA_FUNCTION, FunctionMenu.QRCODE.ordinal());
    intent.putExtra(EXTRA_TITLE, titleText);
    intent.putExtra(EXTRA_DATA, url);
    intent.putExtra(EXTRA_SIZE, size);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_show_fragment);

    mTitleHeader = (TitleHeaderView) findViewById(R.id.header);
    mFragmentField = findViewById(R.id.fragmentField);
    mBottomMenuField = findViewById(R.id.bottomMenuField);

    // In smart-menu-home mode the left header button opens the launcher activity and closes this
    // one; otherwise it acts as back.
    if (GlobalParam.useSmartMenuHome()) {
      mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = DranoRelApp.createLauncherActivityIntent();
          startActivity(intent);
          finish();
        }
      });

      TypedArray styles = obtainStyledAttributes(GlobalParam.getThemeId(), jp.dranorel.sipua.R.styleable.CustomTheme);
      mTitleHeader.setLeftMenuIcon(styles.getDrawable(290));
      styles.recycle();
    } else {
      mTitleHeader.setLeftMenuClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onBackPressed();
        }
      });
    }

    Intent intent = getIntent();
    checkIntent(intent);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    checkIntent(intent);
  }

  /**
   * Intentのチェック
   * 表示するFragmentを決定してインスタンス化する処理を行います。
   *
   * @param intent チェック対象のIntent
   */
  private void checkIntent(Intent intent) {
    Fragment targetFragment = null;
    Fragment bottomMenuFragment = null;
    Bundle extras = intent.getExtras();
    if (extras != null) {
      // A missing function extra reads as -1. A null result is treated as no menu, which leaves
      // both fragments null.
      FunctionMenu functionMenu = FunctionMenu.fromOrdinal(extras.getInt(EXTRA_FUNCTION, -1));
      if (functionMenu != null) {
        switch (functionMenu) {
          case QRCODE:
            targetFragment = ShowQRFragment.newInstance(
                extras.getString(EXTRA_TITLE),
                extras.getString(EXTRA_DATA),
                extras.getInt(EXTRA_SIZE));
            break;
          // Menus other than QRCODE produce no content fragment, so the activity finishes even
          // though a bottom-menu fragment is built.
          default:
            break;
        }
        bottomMenuFragment = BottomMenuFragment.newInstance(functionMenu);
      }
    }

    if (targetFragment != null) {
      // このActivityに対応する表示対象Fragmentを表示
      mTitleHeader.setLeftMenuVisibility(View.GONE);
      FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
      // replace is used without addToBackStack, so these transactions add no back-stack entries.
      tran.replace(R.id.fragmentField, targetFragment);

      // 対象Fragmentにメニューが存在する場合はフッター部にメニュー用Fragmentを表示
      if (bottomMenuFragment != null) {
        tran.replace(mBottomMenuField.getId(), bottomMenuFragment);
      }
      // commitAllowingStateLoss lets the commit run even after state has been saved, as can happen
      // when a new intent arrives; the change may then be lost on restore.
      tran.commitAllowingStateLoss();
      // Replaces the held intent so later getIntent calls no longer return these extras.
      setIntent(new Intent());
      return;
    }

    // 表示すべきFragmentがない場合はFinish
    finish();
  }

  @Override protected void onResume() {
    super.onResume();
    // メニュー表示/非表示の制御
    if (GlobalParam.useSmartMenuHome()) {
      // Rechecked on each resume. In smart-menu-home mode, the bottom-menu fragment committed in
      // checkIntent stays hidden.
      mBottomMenuField.setVisibility(View.GONE);
    } else {
      mBottomMenuField.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onBackPressed() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    // Pops the back stack only when it has more than one entry; with one or none, the superclass
    // handles back.
    if (fragmentManager.getBackStackEntryCount() > 1) {
      fragmentManager.popBackStack();
    } else {
      super.onBackPressed();
    }
  }

}
