/*
 * Empty activity that takes all of its behavior from BaseActivity.
 */
package jp.dranorel.interpret;

import jp.dranorel.activity.BaseActivity;

public class AttentionDialogActivity extends BaseActivity {

}
