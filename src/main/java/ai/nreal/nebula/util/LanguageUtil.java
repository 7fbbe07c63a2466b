/*
 * Works out the app's language code from a settings row served by a content provider under the
 * application id, falls back to the device language when that value is empty, and can apply the
 * result process-wide. updateLanguage calls getDbLanguage, which may call getSupportLanguage.
 * Because updateLanguage changes Locale.getDefault, a later getSupportLanguage sees the applied
 * language, not the original device language.
 */
package ai.nreal.nebula.util;

import ai.nreal.log.Log;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageUtil {
    public static final String TAG = LanguageUtil.class.getSimpleName();

    /**
     * Sets both the JVM default Locale and the default LocaleList, then changes the Resources' own
     * Configuration in place and returns that same object.
     */
    public static Configuration  updateLanguage(Context context) {
        String language = getDbLanguage(context);
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);
        return configuration;
    }

    public static String getDbLanguage(Context context) {
        String language = "en";
        Uri uri = Uri.parse(String.format("content://%s/settings/2", FlavorBuildUtil.getApplicationId()));
        Cursor resultCursor = context.getContentResolver().query(uri, null, null, null, null);
        if (resultCursor != null) {
            try {
                if (resultCursor.moveToNext()) {
                    language = resultCursor.getString(2);
                    Log.e(TAG,"syncLanguage: " + language);
                    if (TextUtils.isEmpty(language)) {
                        language = getSupportLanguage();
                    }
                }
            } finally {
                resultCursor.close();
            }
        }
        return language;
    }

    /**
     * Returns "zh" for the mainland flavor. Otherwise it returns the default locale's language if
     * that language is in the list, else "en". Example: fr_CA gives "fr", while pt_BR gives "en".
     */
    public static String getSupportLanguage() {
        if(FlavorBuildUtil.isMainland()){
            return "zh";
        }
        String defaultLanguage = "en";

        List<String> supportedLanguages = Arrays.asList(
                "en",  // English
                "de",  // German
                "ko",  // Korean
                "ja",  // Japanese
                "es",  // Spanish
                "it",  // Italian
                "fr",  // French
                "th"   // Thai
        );
        Locale defaultLocale = Locale.getDefault();
        String localeLanguage = defaultLocale.getLanguage().toLowerCase();
        Log.e(TAG, "getSupportLanguage: localeLanguage "+localeLanguage );
        if (supportedLanguages.contains(localeLanguage)) {
            return localeLanguage;
        } else {
            return defaultLanguage;
        }
    }
}
