/*
 * Activity with no code of its own; all its behaviour comes from BaseActivity.
 */
package jp.dranorel.pluto;

import jp.dranorel.activity.BaseActivity;

public class PlutoViewerActivity extends BaseActivity {

}
