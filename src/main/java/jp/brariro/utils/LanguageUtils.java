/*
 * Maps locales to the four language codes the settings use and back, and can wrap a Context in the
 * stored language. getLanguageCode reads the device default locale, while getLocale reads the
 * saved code from MotSettings. getLocaleContext applies that saved locale only for the
 * OEM_FAVHOTEL package type and returns the given context unchanged otherwise.
 */
package jp.brariro.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

import jp.dranorel.PackageUtils;
import jp.dranorel.preference.MotSettings;

public class LanguageUtils {

    public static final class Language {
        public static final String JAPANESE = "ja";
        public static final String ENGLISH = "en";
        public static final String CHINESE_simplified = "zh-cn";
        public static final String CHINESE_traditional = "zh-tw";
    }

    public static String getLanguageCode() {
        return local2Code(Locale.getDefault());
    }

    /**
     * Any language other than Japanese or Chinese becomes "en". Chinese defaults to "zh-cn" and
     * becomes "zh-tw" for the zh_TW locale or a country of "HANT", so zh_CN and plain zh give
     * "zh-cn".
     */
    private static String local2Code(Locale locale) {
        String code = null;
        String language = locale.getLanguage();
        if (Locale.JAPANESE.getLanguage().equals(language)) {
            code = Language.JAPANESE;
        } else if (Locale.CHINESE.getLanguage().equals(language)) {
            code = Language.CHINESE_simplified;
            if (Locale.TRADITIONAL_CHINESE.equals(locale) || "HANT".equals(locale.getCountry())) {
                code = Language.CHINESE_traditional;
            }
        } else {
            code = Language.ENGLISH;
        }
        return code;
    }

    /**
     * A null code falls back to the device default, while an unknown code such as "fr" falls back
     * to English.
     */
    private static Locale code2Locale(String languageCode) {
        if (languageCode == null) {
            return Locale.getDefault();
        }
        switch (languageCode) {
            case Language.JAPANESE:
                return Locale.JAPANESE;
            case Language.ENGLISH:
                return Locale.ENGLISH;
            case Language.CHINESE_simplified:
                return Locale.SIMPLIFIED_CHINESE;
            case Language.CHINESE_traditional:
                return Locale.TRADITIONAL_CHINESE;
        }
        return Locale.ENGLISH;
    }

    public static Locale getLocale() {
        return code2Locale(MotSettings.Brariro.getLanguageCode());
    }

    public static Context getLocaleContext(Context context) {
        Context localContext = context;
        switch (PackageUtils.getPackageType())
        {
            case OEM_FAVHOTEL:
                Locale locale = getLocale();
                Configuration cfg = new Configuration();
                // Configuration.setLocales exists from API level 24; older versions take a single
                // locale through setLocale.
                if (Build.VERSION.SDK_INT >= 24) {
                    cfg.setLocales(new LocaleList(locale));
                } else {
                    cfg.setLocale(locale);
                }
                localContext = context.createConfigurationContext(cfg);
                break;
            default:
                break;
        }
        return localContext;
    }
}
