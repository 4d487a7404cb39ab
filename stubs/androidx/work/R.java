/*
 * Stand-in: the R class that an Android build generates for this library. Only the resource that
 * the library's code reads at run time; res/values/libraries.xml holds it, public.xml pins its id.
 */
package androidx.work;

public final class R {
    private R() {}

    public static final class bool {
        private bool() {}

        public static int workmanager_test_configuration = 2131034112;
    }
}
