/*
 * Subclasses InCallScreen with no members of its own.
 */
package jp.dranorel.sipua.ui;

public class IncallActivity extends InCallScreen {
}
