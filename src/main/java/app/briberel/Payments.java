package app.briberel;

import java.text.NumberFormat;
import java.util.Currency;

/** Prices and the subscription portal, through Play Billing or direct payments. */
final class Payments {
    private Payments() {}

    /** Play installs manage the subscription on Play's page; others in the billing portal. */
    static void openPortal(MainActivity activity) {
        if (activity.playBilling != null) activity.playBilling.manageSubscription();
        else DirectPayments.openPortal(activity);
    }

    /** Per-month price on the yearly plan: Play's own once its products are loaded. */
    static String vipPerMonth(MainActivity activity) {
        String play = activity.playBilling == null ? null : activity.playBilling.vipPerMonth();
        // The server's yearly price in cents, split over 12 months (7999 gives 666).
        return play != null ? play : money(activity, Account.price(activity, "vipYear", 7999) / 12);
    }

    /** Price label of a keep pack ("day" or "week"). Play charges its listed price, so that
     *  one is shown when loaded; direct payments charge the cents given. */
    static String label(MainActivity activity, String kind, int cents) {
        String play = activity.playBilling == null ? null
                : activity.playBilling.price("week".equals(kind) ? PlayBilling.WEEK : PlayBilling.DAY);
        return play != null ? play : money(activity, cents);
    }

    /** Server prices are euro cents, shown in the app language's money format. */
    static String money(MainActivity activity, int cents) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Ui.locale(activity));
        format.setCurrency(Currency.getInstance("EUR"));
        return format.format(cents / 100.0);
    }
}
