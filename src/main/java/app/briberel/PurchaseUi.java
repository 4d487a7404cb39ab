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
    private final MainActivity activity;

    PurchaseUi(MainActivity activity) {
        this.activity = activity;
    }

    void showVipPlans() {
        MainActivity a = activity;
        PlayBilling play = a.playBilling;
        LinearLayout body = Ui.column(a);
        body.addView(a.bullet(R.drawable.ic_storage, Ui.ACCENT, a.s(R.string.vip_b1_title), a.s(R.string.vip_b1_body)));
        body.addView(a.bullet(R.drawable.ic_share, 0xFF7AA7FF, a.s(R.string.vip_b2_title), a.s(R.string.vip_b2_body)));
        body.addView(a.bullet(R.drawable.ic_backup, Ui.AMBER, a.s(R.string.vip_b3_title), a.s(R.string.vip_b3_body)));

        int month = Account.price(a, "vipMonth", 999), year = Account.price(a, "vipYear", 7999);
        // Play's own prices and saving win once its products are loaded; the server's otherwise.
        String monthPrice = play == null ? null : play.vipPrice(false);
        String yearPrice = play == null ? null : play.vipPrice(true);
        int saving = play == null ? -1 : play.vipSaving();
        if (monthPrice == null) monthPrice = Payments.money(a, month);
        if (yearPrice == null) yearPrice = Payments.money(a, year);
        if (saving < 0 && month > 0) saving = Math.max(0, Math.round(100f - year * 100f / (month * 12f)));

        // The yearly plan is chosen first, as the better deal.
        boolean[] yearly = {true};
        LinearLayout monthly = plan(a.s(R.string.vip_monthly), a.s(R.string.vip_monthly_sub),
                a.s(R.string.vip_monthly_price, monthPrice), null);
        LinearLayout yearlyPlan = plan(a.s(R.string.vip_yearly),
                a.s(R.string.vip_yearly_sub, Payments.vipPerMonth(a)),
                a.s(R.string.vip_yearly_price, yearPrice),
                saving > 0 ? a.s(R.string.vip_best, saving) : null);
        Runnable paint = () -> {
            monthly.setBackground(Ui.rect(Ui.SURFACE_2, a.dp(18), yearly[0] ? Ui.STROKE : Ui.AMBER, a.dp(yearly[0] ? 1 : 2)));
            yearlyPlan.setBackground(Ui.rect(Ui.SURFACE_2, a.dp(18), yearly[0] ? Ui.AMBER : Ui.STROKE, a.dp(yearly[0] ? 2 : 1)));
        };
        paint.run();
        monthly.setOnClickListener(v -> { yearly[0] = false; paint.run(); });
        yearlyPlan.setOnClickListener(v -> { yearly[0] = true; paint.run(); });
        body.addView(yearlyPlan, Ui.margins(Ui.lp(-1, -2), 0, a.dp(14), 0, 0));
        body.addView(monthly, Ui.margins(Ui.lp(-1, -2), 0, a.dp(8), 0, 0));

        Dialog dialog = a.sheet(a.s(R.string.vip_title), body);
        LinearLayout go = Ui.pill(a, R.drawable.ic_vip, a.s(R.string.vip_continue), Ui.ACCENT_INK, Ui.AMBER, 24);
        go.setOnClickListener(v -> {
            dialog.dismiss();
            if (play != null) play.buyVip(yearly[0]);
            else DirectPayments.buyVip(a, yearly[0]);
        });
        body.addView(go, Ui.margins(Ui.lp(-1, a.dp(50)), 0, a.dp(16), 0, 0));
        body.addView(note(play != null ? a.s(R.string.pay_secure_note_play) : DirectPayments.secureNote(a)));
        body.addView(note(a.s(play != null ? R.string.vip_terms_play : R.string.vip_terms)));
        dialog.show();
    }

    /** The current plan with the date it renews on, or ends on once cancelled. */
    String subscriptionLine() {
        String plan = activity.s(Account.vipYearly(activity) ? R.string.vip_yearly : R.string.vip_monthly);
        long end = Account.vipPeriodEnd(activity);
        // Zero means the server named no period end yet.
        if (end <= 0) return plan;
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM, Ui.locale(activity)).format(new Date(end));
        return plan + " · " + activity.s(Account.vipCancels(activity) ? R.string.vip_ends : R.string.vip_renews, date);
    }

    /** Keep one day (when there is a day) or its whole week; what was already paid toward
     *  the week counts against the week's price. */
    void showKeep(String dayLabel, String day, String weekRange, String weekKey, int paidCents) {
        MainActivity a = activity;
        PlayBilling play = a.playBilling;
        LinearLayout body = Ui.column(a);
        Dialog[] holder = new Dialog[1];
        if (day != null) {
            body.addView(a.settingsRow(R.drawable.ic_lock, Ui.AMBER, a.s(R.string.buy_day_title, dayLabel),
                    a.s(R.string.buy_day_sub), price(Payments.label(a, "day", Account.price(a, "day", 99))), () -> {
                        holder[0].dismiss();
                        if (play != null) play.buyCalls(day, false);
                        else DirectPayments.keepCalls(a, Collections.singletonList(day), new ArrayList<>());
                    }));
        }
        String weekSub = a.s(R.string.buy_week_sub);
        if (paidCents > 0) weekSub += "\n" + a.s(R.string.buy_week_credit, Payments.money(a, paidCents));
        int weekCents = Math.max(0, Account.price(a, "week", 399) - paidCents);
        body.addView(a.settingsRow(R.drawable.ic_restore, Ui.ACCENT, a.s(R.string.buy_week_title, weekRange),
                weekSub, price(Payments.label(a, "week", weekCents)), () -> {
                    holder[0].dismiss();
                    if (play != null) play.buyCalls(weekKey, true);
                    else DirectPayments.keepCalls(a, new ArrayList<>(), Collections.singletonList(weekKey));
                }));
        body.addView(a.bullet(R.drawable.ic_info, Ui.MUTED, a.s(R.string.buy_fair_title), a.s(R.string.buy_fair_body)));
        // VIP is offered, as everywhere, only to the plain "user" role.
        if ("user".equals(Account.role(a))) {
            body.addView(a.settingsRow(R.drawable.ic_vip, Ui.roleColor("vip"), a.s(R.string.buy_vip_link_title),
                    a.s(R.string.vip_get_sub, Payments.vipPerMonth(a)), null, () -> {
                        holder[0].dismiss();
                        showVipPlans();
                    }));
        }
        body.addView(note(play != null ? a.s(R.string.pay_secure_note_play) : DirectPayments.secureNote(a)));
        holder[0] = a.sheet(a.s(R.string.buy_title), body);
        holder[0].show();
    }

    private LinearLayout plan(String title, String sub, String price, String badge) {
        MainActivity a = activity;
        LinearLayout card = Ui.row(a);
        card.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12));
        LinearLayout texts = Ui.column(a);
        LinearLayout head = Ui.row(a);
        head.addView(Ui.text(a, title, 15.5f, Ui.INK, Ui.BOLD));
        if (badge != null) {
            TextView chip = Ui.text(a, badge, 10.5f, Ui.ACCENT_INK, Ui.BOLD);
            chip.setPadding(a.dp(7), a.dp(2), a.dp(7), a.dp(2));
            chip.setBackground(Ui.rect(Ui.AMBER, a.dp(10)));
            head.addView(chip, Ui.margins(Ui.lp(-2, -2), a.dp(8), 0, 0, 0));
        }
        texts.addView(head);
        texts.addView(Ui.text(a, sub, 12.5f, Ui.MUTED, Ui.REGULAR), Ui.margins(Ui.lp(-1, -2), 0, a.dp(2), 0, 0));
        card.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        TextView amount = Ui.text(a, price, 15, Ui.INK, Ui.BOLD);
        amount.setGravity(Gravity.END);
        card.addView(amount);
        return card;
    }

    private View price(String label) {
        return Ui.text(activity, label, 14.5f, Ui.AMBER, Ui.BOLD);
    }

    private TextView note(String text) {
        TextView view = Ui.text(activity, text, 11.5f, Ui.FAINT, Ui.REGULAR);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        view.setLineSpacing(activity.dp(2), 1);
        view.setLayoutParams(Ui.margins(Ui.lp(-1, -2), 0, activity.dp(10), 0, 0));
        return view;
    }
}
