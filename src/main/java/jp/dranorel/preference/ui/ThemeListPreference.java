/*
 * Builds the list's entries at construction from settings_theme_values, keeping only the values
 * that getThemeList() finds a style for. The display name comes from settings_theme_names at the
 * same index. getThemeList() reads resources through the application instance, so it can be called
 * without a preference.
 */
package jp.dranorel.preference.ui;

import android.content.Context;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import jp.dranorel.DranoRelApp;
import jp.dranorel.R;

/**
 * List of the themes the app offers. A theme is offered when its name is listed in
 * settings_theme_values and the style "&lt;name&gt;Theme" exists; the stored value is the name.
 */
public class ThemeListPreference extends ListPreference {

    public ThemeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        String[] names = context.getResources().getStringArray(R.array.settings_theme_names);
        String[] values = context.getResources().getStringArray(R.array.settings_theme_values);
        // The kept entries follow the order of settings_theme_values.
        List<String> themes = getThemeList();
        List<CharSequence> entries = new ArrayList<CharSequence>();
        List<CharSequence> entryValues = new ArrayList<CharSequence>();
        for (int i = 0; i < values.length; i++) {
            if (themes.contains(values[i])) {
                // Names pair with values by index; with three values and two names, the third
                // entry shows its value as its name.
                entries.add(i < names.length ? names[i] : values[i]);
                entryValues.add(values[i]);
            }
        }
        setEntries(entries.toArray(new CharSequence[0]));
        setEntryValues(entryValues.toArray(new CharSequence[0]));
    }

    /** 利用可能なテーマ名の一覧 */
    public static List<String> getThemeList() {
        Context context = DranoRelApp.getInstance();
        Resources res = context.getResources();
        List<String> list = new ArrayList<String>();
        for (String name : res.getStringArray(R.array.settings_theme_values)) {
            // getIdentifier returns 0 when the package has no style called name + "Theme", so such
            // a name is left out.
            if (res.getIdentifier(name + "Theme", "style", context.getPackageName()) != 0) {
                list.add(name);
            }
        }
        return list;
    }
}
