package app.briberel;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.text.format.DateFormat;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The host's part: Android's java.text.SimpleDateFormat takes ICU's stand-alone weekday letter 'c'
 * that getBestDateTimePattern gives (e.g. "cccc"); the JVM's under Robolectric refuses it. Outside
 * quoted text it is handed on as the weekday letter 'E', which formats the same.
 */
@Implements(DateFormat.class)
public class HostDateFormat {
    @Implementation
    protected static String getBestDateTimePattern(Locale locale, String skeleton) {
        String pattern = reflector(Original.class).getBestDateTimePattern(locale, skeleton);
        StringBuilder out = new StringBuilder(pattern.length());
        boolean quoted = false;
        for (char ch : pattern.toCharArray()) {
            if (ch == '\'') quoted = !quoted;
            out.append(!quoted && ch == 'c' ? 'E' : ch);
        }
        return out.toString();
    }

    @ForType(DateFormat.class)
    interface Original {
        @Static @Direct
        String getBestDateTimePattern(Locale locale, String skeleton);
    }
}
