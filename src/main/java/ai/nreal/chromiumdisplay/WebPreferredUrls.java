/*
 * Turns typed input into a loadable URL: schemeless web addresses get https, absolute paths become
 * file URLs, and other text becomes an encoded Google search; any http result is upgraded to
 * https.
 */
package ai.nreal.chromiumdisplay;

import android.net.Uri;
import android.util.Patterns;

public class WebPreferredUrls {
    public static final String GOOGLE_SEARCH_URL = "https://www.google.com/search?q=";

    public static String wrapUrl(String url) {
        String result = url;
        if (Patterns.WEB_URL.matcher(url).matches()) {
            if (!url.contains("://")) {
                result = "https://" + url;
            }
        }
        else if (url.startsWith("/")) {
            result = "file://" + url;
        }
        else {
            // For example, "cats dogs" becomes the search URL with "cats%20dogs" appended.
            result = GOOGLE_SEARCH_URL + Uri.encode(url);
        }

        // http to https
        if (result.startsWith("http://")) {
            result = "https://" + result.substring("http://".length());
        }
        return result;
    }
}
