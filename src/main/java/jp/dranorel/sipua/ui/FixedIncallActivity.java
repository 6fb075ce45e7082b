/*
 * Subclasses FixedInCallScreen without adding or overriding anything.
 */
package jp.dranorel.sipua.ui;

public class FixedIncallActivity extends FixedInCallScreen {

}
