/*
 * Activity with two static lookups keyed by a called number; both return null for any input.
 */
package jp.dranorel.interpret;

import jp.dranorel.activity.BaseActivity;

public class InterpretationActivity extends BaseActivity {

  public static String getInterpretCallToNum(String calledNum) {
    return null;
  }

  public static String getInterpretLanguage(String calledNum) {
    return null;
  }

}
