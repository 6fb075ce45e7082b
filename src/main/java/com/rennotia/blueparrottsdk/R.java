package com.rennotia.blueparrottsdk;

public final class R {
    public static final class string {
        public static final int parrott_menu_option_apps = 2131756246;
        public static final int parrott_menu_option_rennotia_app = 2131756247;
        public static final int parrott_menu_option_rennotia_more_features = 2131756248;
        public static final int parrott_menu_option_description_apps = 2131756249;
        public static final int parrott_menu_option_description_rennotia_app = 2131756250;
        public static final int parrott_menu_option_description_more_features = 2131756251;
        public static final int parrott_menu_option_description_mute = 2131756252;
        public static final int parrott_menu_option_description_speed_dial = 2131756253;
        public static final int parrott_menu_option_mute = 2131756254;
        public static final int parrott_menu_option_selected_rennotia_app = 2131756256;
        public static final int parrott_menu_option_selected_app = 2131756255;
        public static final int parrott_menu_option_selected_more_features = 2131756257;
        public static final int parrott_menu_option_selected_mute = 2131756258;
        public static final int parrott_menu_option_selected_speed_dial = 2131756259;
        public static final int parrott_menu_option_speed_dial = 2131756260;
        public static final int parrott_button_caption_speed_dial = 2131756244;
        public static final int parrott_button_caption_mute = 2131756243;
        public static final int parrott_button_caption_third_party_application = 2131756245;
        public static final int parrott_button_caption_launch_an_application = 2131756242;

        private string() {
        }
    }

    public static final class raw {
        public static final int silence750msmed = 2131689479;

        private raw() {
        }
    }

    private R() {
    }
}
