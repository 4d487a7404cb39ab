/*
 * Stores and applies a per-app language choice, where an empty string means "follow the system".
 * On API 33 and later the system LocaleManager holds the choice. Below that, a private
 * SharedPreferences value is applied by building a context whose configuration carries that
 * locale. set writes the preference first on every call, so the stored value exists whatever the
 * API level.
 */
package app.briberel;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

final class AppLanguage {

    private static final String PREFS = "briberel_language";
    private static final String KEY = "language";

    private AppLanguage() {
    }

    /**
     * Returns only the language part of the first app locale: a stored tag "pt-BR" yields "pt". It
     * returns "" when the list is empty, and reads preferences only when the system path is
     * unavailable.
     */
    static String current(Context context) {
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null) {
                LocaleList locales = manager.getApplicationLocales();
                return locales.isEmpty() ? "" : locales.get(0).getLanguage();
            }
        }
        return prefs(context).getString(KEY, "");
    }

    /**
     * @return false when the system applied the locale, true when it was only stored in preferences.
     */
    static boolean set(Activity activity, String language) {
        // Written before the API check so that wrap and current can read it on devices without
        // LocaleManager.
        prefs(activity).edit().putString(KEY, language).apply();
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager manager = activity.getSystemService(LocaleManager.class);
            if (manager != null) {
                // An empty language clears the app locales, which returns the app to the system
                // language.
                manager.setApplicationLocales(language.isEmpty()
                        ? LocaleList.getEmptyLocaleList()
                        : LocaleList.forLanguageTags(language));
                return false;
            }
        }
        return true;
    }

    /**
     * A null source, API 33 or later, or no stored language all return the source unchanged.
     */
    static Context wrap(Context source) {
        if (Build.VERSION.SDK_INT >= 33 || source == null) {
            return source;
        }
        String language = prefs(source).getString(KEY, "");
        if (language == null || language.isEmpty()) {
            return source;
        }
        Locale locale = Locale.forLanguageTag(language);
        // Changes the process-wide default locale, which affects formatting everywhere and not
        // just this context.
        Locale.setDefault(locale);
        // The configuration is copied so that the source context's own configuration is not
        // modified.
        Configuration configuration = new Configuration(source.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(locale));
        return source.createConfigurationContext(configuration);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
