/*
 * Stand-in: the R class that an Android build generates for this library. Only the resource that
 * the library's code reads at run time; res/values/libraries.xml holds it, public.xml pins its id.
 */
package androidx.startup;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int androidx_startup = 2131755690;
    }
}
