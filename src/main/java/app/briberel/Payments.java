package app.briberel;

/** Prices and the subscription portal, through Play Billing or direct payments. Skeleton: the purchases issue fills it. */
final class Payments {
    private Payments() {}

    static void openPortal(MainActivity activity) {
    }

    static String vipPerMonth(MainActivity activity) {
        return "";
    }

    static String label(MainActivity activity, String kind, int cents) {
        return "";
    }
}
