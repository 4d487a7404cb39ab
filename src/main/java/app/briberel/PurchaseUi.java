/*
 * Builds the app's two purchase sheets and a one-line summary of the current subscription. The two
 * sheets are the VIP plan picker and the sheet for keeping a day's or a week's calls. Each sheet
 * reads activity.playBilling once. When it is non-null, the purchase, footer note and terms go the
 * PlayBilling way; otherwise they go through DirectPayments. Amounts come from Account.price with
 * a default passed as its last argument and are formatted through Payments. On the VIP sheet,
 * Play's own price strings replace them when available. The private plan, price and note helpers
 * build the repeated cards and texts.
 */
package app.briberel;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/** VIP plans and the keep-calls sheet. Purchases go through Play Billing on Play installs
 *  and through direct payments otherwise; what was paid is decided by the server. */
final class PurchaseUi {
    /**
     * Used as the context, the string source and the builder of sheets, bullets and settings rows,
     * and for its playBilling field.
     */
    private final MainActivity activity;

    PurchaseUi(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the VIP sheet with three benefit bullets, the yearly and monthly plan cards, a
     * continue button and two footer notes.
     */
    void showVipPlans() {
        PlayBilling play = activity.playBilling;
        LinearLayout body = Ui.column(activity);
        body.addView(activity.bullet(R.drawable.ic_storage, Ui.ACCENT, activity.s(R.string.vip_b1_title), activity.s(R.string.vip_b1_body)));
        body.addView(activity.bullet(R.drawable.ic_share, 0xFF7AA7FF, activity.s(R.string.vip_b2_title), activity.s(R.string.vip_b2_body)));
        body.addView(activity.bullet(R.drawable.ic_backup, Ui.AMBER, activity.s(R.string.vip_b3_title), activity.s(R.string.vip_b3_body)));

        // 999 and 7999 are the defaults handed to Account.price for the monthly and yearly plans.
        int month = Account.price(activity, "vipMonth", 999), year = Account.price(activity, "vipYear", 7999);
        // Play's own prices and saving win once its products are loaded; the server's otherwise.
        String monthPrice = play == null ? null : play.vipPrice(false);
        String yearPrice = play == null ? null : play.vipPrice(true);
        // -1 marks the saving as unknown, so the fallback below may compute it.
        int saving = play == null ? -1 : play.vipSaving();
        if (monthPrice == null) monthPrice = Payments.money(activity, month);
        if (yearPrice == null) yearPrice = Payments.money(activity, year);
        // With month 999 and year 7999, twelve months cost 11988 and 7999*100/11988 is about 66.7,
        // so saving = round(33.3) = 33. The month > 0 guard keeps the divisor non-zero. Math.max
        // turns a yearly plan dearer than twelve months into 0.
        if (saving < 0 && month > 0) saving = Math.max(0, Math.round(100f - year * 100f / (month * 12f)));

        // The yearly plan is chosen first, as the better deal.
        boolean[] yearly = {true};
        LinearLayout monthly = plan(activity.s(R.string.vip_monthly), activity.s(R.string.vip_monthly_sub),
                activity.s(R.string.vip_monthly_price, monthPrice), null);
        LinearLayout yearlyPlan = plan(activity.s(R.string.vip_yearly),
                activity.s(R.string.vip_yearly_sub, Payments.vipPerMonth(activity)),
                activity.s(R.string.vip_yearly_price, yearPrice),
                saving > 0 ? activity.s(R.string.vip_best, saving) : null);
        // The choice lives in the one-element yearly array so that these click lambdas can change
        // it. Locals captured by lambdas must be effectively final. The selected card gets a 2dp
        // amber border and the other a 1dp plain stroke.
        Runnable paint = () -> {
            monthly.setBackground(Ui.rect(Ui.SURFACE_2, activity.dp(18), yearly[0] ? Ui.STROKE : Ui.AMBER, activity.dp(yearly[0] ? 1 : 2)));
            yearlyPlan.setBackground(Ui.rect(Ui.SURFACE_2, activity.dp(18), yearly[0] ? Ui.AMBER : Ui.STROKE, activity.dp(yearly[0] ? 2 : 1)));
        };
        // Paints once before any tap so the default yearly choice is visible when the sheet opens.
        paint.run();
        monthly.setOnClickListener(v -> { yearly[0] = false; paint.run(); });
        yearlyPlan.setOnClickListener(v -> { yearly[0] = true; paint.run(); });
        // The yearly card is added above the monthly one.
        body.addView(yearlyPlan, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(14), 0, 0));
        body.addView(monthly, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(8), 0, 0));

        // The dialog is built before the continue button because the button's listener must
        // dismiss it. The rest of body is filled in before show().
        Dialog dialog = activity.sheet(activity.s(R.string.vip_title), body);
        LinearLayout go = Ui.pill(activity, R.drawable.ic_vip, activity.s(R.string.vip_continue), Ui.ACCENT_INK, Ui.AMBER, 24);
        go.setOnClickListener(v -> {
            dialog.dismiss();
            // Reads yearly[0] at tap time, so the plan bought is the last one tapped.
            if (play != null) play.buyVip(yearly[0]);
            else DirectPayments.buyVip(activity, yearly[0]);
        });
        body.addView(go, Ui.margins(Ui.lp(-1, activity.dp(50)), 0, activity.dp(16), 0, 0));
        // The footer note and the terms line below follow the same Play-or-direct choice as the
        // purchase.
        body.addView(note(play != null ? activity.s(R.string.pay_secure_note_play) : DirectPayments.secureNote(activity)));
        body.addView(note(activity.s(play != null ? R.string.vip_terms_play : R.string.vip_terms)));
        dialog.show();
    }

    /** The current plan with the date it renews on, or ends on once cancelled. */
    String subscriptionLine() {
        // Chooses the yearly or monthly plan name from Account.vipYearly.
        String plan = activity.s(Account.vipYearly(activity) ? R.string.vip_yearly : R.string.vip_monthly);
        long end = Account.vipPeriodEnd(activity);
        // Zero means the server named no period end yet.
        if (end <= 0) return plan;
        // end is used as epoch milliseconds and formatted as a medium date in the app's locale
        // from Ui.locale.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM, Ui.locale(activity)).format(new Date(end));
        // Gives, for example, the yearly plan name, " · ", and the renews or ends text with the
        // date filled in. Account.vipCancels picks the ends text.
        return plan + " · " + activity.s(Account.vipCancels(activity) ? R.string.vip_ends : R.string.vip_renews, date);
    }

    /** Keep one day (when there is a day) or its whole week; what was already paid toward
     *  the week counts against the week's price. */
    void showKeep(String dayLabel, String day, String weekRange, String weekKey, int paidCents) {
        // playBilling is read once, so every row's callback uses the same purchase path.
        PlayBilling play = activity.playBilling;
        LinearLayout body = Ui.column(activity);
        // The rows' tap callbacks are created before the sheet exists, so they reach it through
        // this holder. holder[0] is assigned before show(), so it is set by the time any row can
        // be tapped.
        Dialog[] holder = new Dialog[1];
        // Without a day only the week option, the fairness note and possibly the VIP link are
        // shown.
        if (day != null) {
            body.addView(activity.settingsRow(R.drawable.ic_lock, Ui.AMBER, activity.s(R.string.buy_day_title, dayLabel),
                    activity.s(R.string.buy_day_sub), price(Payments.label(activity, "day", Account.price(activity, "day", 99))), () -> {
                        holder[0].dismiss();
                        if (play != null) play.buyCalls(day, false);
                        else DirectPayments.keepCalls(activity, Collections.singletonList(day), new ArrayList<>());
                    }));
        }
        String weekSub = activity.s(R.string.buy_week_sub);
        // The credit line is added only when something was already paid toward this week.
        if (paidCents > 0) weekSub += "\n" + activity.s(R.string.buy_week_credit, Payments.money(activity, paidCents));
        // With the week at 399 and 150 already paid, the row asks 249. If 500 was paid, Math.max
        // clamps the price to 0 rather than going negative.
        int weekCents = Math.max(0, Account.price(activity, "week", 399) - paidCents);
        body.addView(activity.settingsRow(R.drawable.ic_restore, Ui.ACCENT, activity.s(R.string.buy_week_title, weekRange),
                weekSub, price(Payments.label(activity, "week", weekCents)), () -> {
                    holder[0].dismiss();
                    // Play buys by the week key with true for a week. Direct payments take
                    // separate lists of days and weeks, here an empty day list.
                    if (play != null) play.buyCalls(weekKey, true);
                    else DirectPayments.keepCalls(activity, new ArrayList<>(), Collections.singletonList(weekKey));
                }));
        body.addView(activity.bullet(R.drawable.ic_info, Ui.MUTED, activity.s(R.string.buy_fair_title), activity.s(R.string.buy_fair_body)));
        // VIP is offered, as everywhere, only to the plain "user" role.
        if ("user".equals(Account.role(activity))) {
            // The VIP row closes this sheet before opening the plan picker, so the two sheets are
            // never stacked.
            body.addView(activity.settingsRow(R.drawable.ic_vip, Ui.roleColor("vip"), activity.s(R.string.buy_vip_link_title),
                    activity.s(R.string.vip_get_sub, Payments.vipPerMonth(activity)), null, () -> {
                        holder[0].dismiss();
                        showVipPlans();
                    }));
        }
        body.addView(note(play != null ? activity.s(R.string.pay_secure_note_play) : DirectPayments.secureNote(activity)));
        // The sheet is built only after body is complete.
        holder[0] = activity.sheet(activity.s(R.string.buy_title), body);
        holder[0].show();
    }

    /**
     * Builds one plan card: a title with an optional amber badge chip, a muted subtitle under it,
     * and the price aligned to the end.
     */
    private LinearLayout plan(String title, String sub, String price, String badge) {
        LinearLayout card = Ui.row(activity);
        card.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        LinearLayout texts = Ui.column(activity);
        LinearLayout head = Ui.row(activity);
        head.addView(Ui.text(activity, title, 15.5f, Ui.INK, Ui.BOLD));
        if (badge != null) {
            TextView chip = Ui.text(activity, badge, 10.5f, Ui.ACCENT_INK, Ui.BOLD);
            chip.setPadding(activity.dp(7), activity.dp(2), activity.dp(7), activity.dp(2));
            chip.setBackground(Ui.rect(Ui.AMBER, activity.dp(10)));
            head.addView(chip, Ui.margins(Ui.lp(-2, -2), activity.dp(8), 0, 0, 0));
        }
        texts.addView(head);
        texts.addView(Ui.text(activity, sub, 12.5f, Ui.MUTED, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, activity.dp(2), 0, 0));
        // Width 0 with weight 1 makes the text column take all space left over, which keeps the
        // price pinned to the card's end.
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        TextView amount = Ui.text(activity, price, 15, Ui.INK, Ui.BOLD);
        amount.setGravity(Gravity.END);
        card.addView(amount);
        return card;
    }

    /**
     * Amber bold label used as the trailing price of a keep row.
     */
    private View price(String label) {
        return Ui.text(activity, label, 14.5f, Ui.AMBER, Ui.BOLD);
    }

    /**
     * Small faint centred footer text with a 10dp top margin. The layout params are set on the
     * view itself so that a plain addView keeps them.
     */
    private TextView note(String text) {
        TextView view = Ui.text(activity, text, 11.5f, Ui.FAINT, Ui.REGULAR);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setLineSpacing(activity.dp(2), 1);
        view.setLayoutParams(Ui.margins(Ui.lp(-1, -2), 0, activity.dp(10), 0, 0));
        return view;
    }
}
