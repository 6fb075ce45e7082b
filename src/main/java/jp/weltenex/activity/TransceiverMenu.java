/*
 * Menu items and the callback used to report which one was chosen.
 */
package jp.weltenex.activity;

public class TransceiverMenu {

    public enum  HomeMenu {
        HOME,
        SETTINGS,
        MANUAL,
        HANG_UP,
        HOLD;
    }

    public interface TransceiverMenuListener {
        void onMenuSelected(HomeMenu item);
    }
}
