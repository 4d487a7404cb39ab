/*
 * Builds the account screens on top of the host activity: settings rows, a sign-in and
 * registration sheet, the signed-in account sheet, and an admin panel with a user list and a
 * detail sheet for each user. Each show method builds a fresh view tree and keeps its mutable
 * state in one-element arrays, so its lambdas can share and change it. Work against the backend
 * goes through Account calls whose callbacks update the views. After sign-in, sign-out,
 * registration, verification or deletion, activity.onAccountChanged() is called. In the admin
 * panel, a load step fetches users into a list, and a render step filters that list by tab and
 * search text and rebuilds the rows and the tab chips.
 */
package app.briberel;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Holds no state except the host activity, so nothing carries over from one opening of a sheet to
 * the next.
 */
final class AccountUi {
    /**
     * Host that supplies localized strings, dp conversion, sheets, toasts, the shared row and
     * bullet builders, and purchaseUi for VIP plans and subscription text.
     */
    private final MainActivity activity;

    AccountUi(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Exactly one branch runs: not configured gives an inert row (an empty View as the trailing
     * widget and a null action), signed out gives a sign-in row, and signed in gives the account
     * row plus optional VIP and admin rows. Each clickable row runs dismiss before opening the
     * next sheet, so the settings sheet is closed first.
     */
    void addSettingsRows(LinearLayout container, Runnable dismiss) {
        container.addView(activity.sectionTitle(activity.s(R.string.section_account)));
        // The early returns keep the unconfigured and signed-out states from reaching the role
        // checks below.
        if (!Account.isConfigured(activity)) {
            container.addView(activity.settingsRow(R.drawable.ic_person, Ui.MUTED,
                    activity.s(R.string.account_sign_in_title), activity.s(R.string.account_not_configured), new View(activity), null));
            return;
        }
        if (!Account.signedIn(activity)) {
            container.addView(activity.settingsRow(R.drawable.ic_person, Ui.ACCENT,
                    activity.s(R.string.account_sign_in_title), activity.s(R.string.account_sign_in_sub), null, () -> {
                        dismiss.run();
                        showSignIn();
                    }));
            return;
        }
        container.addView(activity.settingsRow(R.drawable.ic_person, Ui.ACCENT, Account.displayLabel(activity), roleLine(), null, () -> {
            dismiss.run();
            showAccount();
        }));
        // Paying VIPs get the portal row. Only the plain "user" role gets the buy offer, so a VIP
        // by role who is not paying, or an admin, sees neither VIP row.
        if (Account.paidVip(activity)) {
            container.addView(activity.settingsRow(R.drawable.ic_vip, Ui.roleColor("vip"),
                    activity.s(R.string.vip_manage), activity.purchaseUi.subscriptionLine(), null, () -> {
                        dismiss.run();
                        Payments.openPortal(activity);
                    }));
        } else if ("user".equals(Account.role(activity))) {
            container.addView(activity.settingsRow(R.drawable.ic_vip, Ui.roleColor("vip"),
                    activity.s(R.string.vip_get), activity.s(R.string.vip_get_sub, Payments.vipPerMonth(activity)), null, () -> {
                        dismiss.run();
                        activity.purchaseUi.showVipPlans();
                    }));
        }
        // This check is separate from the VIP branch, so an admin who is also a paying VIP sees
        // both rows.
        if (Account.isAdmin(activity)) {
            container.addView(activity.settingsRow(R.drawable.ic_shield, 0xFF8F7CFF,
                    activity.s(R.string.admin_panel), activity.s(R.string.admin_panel_sub), null, () -> {
                        dismiss.run();
                        showAdminPanel();
                    }));
        }
    }

    /**
     * Chooses the sheet from the current auth state. When the backend is not configured, it only
     * shows a toast and opens nothing.
     */
    void open() {
        if (!Account.isConfigured(activity)) {
            activity.toast(activity.s(R.string.account_not_configured));
        } else if (Account.signedIn(activity)) {
            showAccount();
        } else {
            showSignIn();
        }
    }

    /**
     * The checks run from the highest role down and the first match wins. For example, a
     * superadmin would also pass isAdmin but gets the superadmin line. Anything below privileged
     * falls back to the free line.
     */
    private String roleLine() {
        if (Account.isSuperAdmin(activity)) return activity.s(R.string.role_superadmin_line);
        if (Account.isAdmin(activity)) return activity.s(R.string.role_admin_line);
        if (Account.isPrivileged(activity)) return activity.s(R.string.role_vip_line);
        return activity.s(R.string.role_free_line);
    }

    /** Localized display name for a role value. */
    private String roleName(String role) {
        // Calling equals on the literal keeps a null role from throwing. Any unmatched value,
        // including "user" and null, falls through to the free label.
        if ("superadmin".equals(role)) return activity.s(R.string.role_superadmin);
        if ("admin".equals(role)) return activity.s(R.string.role_admin);
        if ("vip".equals(role)) return activity.s(R.string.role_vip);
        return activity.s(R.string.role_free);
    }

    /**
     * Builds one sheet that switches between sign-in and create-account modes instead of using two
     * dialogs. render applies the mode-dependent visibility and text, setWorking locks the buttons
     * while a request is pending, and showError fills the inline error line. Every listener is
     * attached before dialog.show().
     */
    void showSignIn() {
        LinearLayout col = Ui.column(activity);
        // A one-element array because lambdas can only capture effectively final locals. false
        // means sign-in mode and true means create-account mode.
        boolean[] mode = {false};
        TextView intro = Ui.text(activity, activity.s(R.string.account_intro), 13, Ui.MUTED, Ui.REGULAR);
        intro.setLineSpacing(activity.dp(2), 1f);
        col.addView(intro);
        LinearLayout googleButton = Ui.pill(activity, R.drawable.ic_person,
                activity.s(R.string.account_google), 0xFF1F1F1F, Color.WHITE, 25);
        col.addView(googleButton, Ui.margins(Ui.lp(-1, activity.dp(50)), 0, activity.dp(16), 0, 0));
        TextView orLabel = Ui.text(activity, activity.s(R.string.account_or), 12, Ui.FAINT, Ui.MEDIUM);
        orLabel.setGravity(Gravity.CENTER);
        col.addView(orLabel, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(16), 0, activity.dp(2)));
        // The Google pill and the "or" separator are hidden together, so no separator is left
        // without a button when Google sign-in is not configured.
        if (!Account.googleConfigured(activity)) {
            googleButton.setVisibility(View.GONE);
            orLabel.setVisibility(View.GONE);
        }
        TextView nameLabel = activity.fieldLabel(activity.s(R.string.account_name));
        col.addView(nameLabel, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(10), 0, 0));
        EditText nameInput = activity.input(activity.s(R.string.account_name), "", false);
        col.addView(nameInput, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(6), 0, 0));
        col.addView(activity.fieldLabel(activity.s(R.string.account_email)),
                Ui.margins(Ui.lp(-1, -2), 0, activity.dp(10), 0, 0));
        EditText email = activity.input(activity.s(R.string.account_email), "", false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        col.addView(email, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(6), 0, 0));
        col.addView(activity.fieldLabel(activity.s(R.string.account_password)),
                Ui.margins(Ui.lp(-1, -2), 0, activity.dp(10), 0, 0));
        EditText password = activity.input(activity.s(R.string.account_password), "", false);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // On Android, setting a password input type switches the field to a monospace face. This
        // resets it to match the other inputs.
        password.setTypeface(Typeface.DEFAULT);
        col.addView(password, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(6), 0, 0));
        TextView error = Ui.text(activity, "", 13, Ui.DANGER, Ui.REGULAR);
        error.setVisibility(View.GONE);
        col.addView(error, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(10), 0, 0));
        LinearLayout action = Ui.pill(activity, 0, activity.s(R.string.account_sign_in), Ui.ACCENT_INK, Ui.ACCENT, 25);
        col.addView(action, Ui.margins(Ui.lp(-1, activity.dp(50)), 0, activity.dp(14), 0, 0));
        LinearLayout toggleRow = Ui.row(activity);
        TextView forgot = link(activity.s(R.string.account_forgot));
        toggleRow.addView(forgot);
        // A zero-width spacer with weight 1 keeps the forgot link at the start and pushes the
        // mode-switch link to the end.
        toggleRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        TextView switchLink = link(activity.s(R.string.account_new_here));
        toggleRow.addView(switchLink);
        col.addView(toggleRow, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(6), 0, 0));

        Dialog dialog = activity.sheet(activity.s(R.string.account_sign_in_title), col);
        // Relies on the pill carrying its label TextView as its tag. render and setWorking change
        // the button text through this reference, and the cast fails if the tag is anything else.
        TextView actionLabel = (TextView) action.getTag();
        // Runs once now and again on each mode switch. It shows the name field only in create
        // mode, swaps the hint, the button text and the switch text, and clears any leftover
        // error.
        Runnable render = () -> {
            boolean create = mode[0];
            nameLabel.setVisibility(create ? View.VISIBLE : View.GONE);
            nameInput.setVisibility(create ? View.VISIBLE : View.GONE);
            password.setHint(activity.s(create ? R.string.account_password_hint_new
                    : R.string.account_password));
            actionLabel.setText(activity.s(create ? R.string.account_create : R.string.account_sign_in));
            // INVISIBLE rather than GONE keeps the forgot slot's space, so the row height stays
            // the same in both modes.
            forgot.setVisibility(create ? View.INVISIBLE : View.VISIBLE);
            switchLink.setText(activity.s(create ? R.string.account_have_account : R.string.account_new_here));
            error.setVisibility(View.GONE);
        };
        render.run();

        // Both buttons check this flag, so a second tap while a request is pending does nothing
        // even before the disabled state takes effect.
        boolean[] working = {false};
        Consumer<Boolean> setWorking = busy -> {
            working[0] = busy;
            action.setEnabled(!busy);
            googleButton.setEnabled(!busy);
            action.setAlpha(busy ? 0.6f : 1f);
            googleButton.setAlpha(busy ? 0.6f : 1f);
            // When the busy state ends, the label is rebuilt from the current mode, not from the
            // text shown before the request.
            actionLabel.setText(busy ? activity.s(R.string.account_please_wait)
                    : activity.s(mode[0] ? R.string.account_create : R.string.account_sign_in));
        };
        Consumer<String> showError = msg -> {
            error.setText(msg);
            error.setVisibility(View.VISIBLE);
        };
        // Shared completion for Google and email sign-in. A null error means success: the sheet
        // closes, a toast names the user and the activity is notified. A non-empty error is shown
        // inline. An empty string only re-enables the buttons and leaves the sheet open with no
        // message.
        Account.Callback done = err -> {
            setWorking.accept(false);
            if (err == null) {
                dialog.dismiss();
                activity.toast(activity.s(R.string.account_signed_in, Account.displayLabel(activity)));
                activity.onAccountChanged();
            } else if (!err.isEmpty()) {
                showError.accept(err);
            }
        };

        googleButton.setOnClickListener(v -> {
            if (working[0]) return;
            error.setVisibility(View.GONE);
            setWorking.accept(true);
            // The same done callback resets working on every outcome, which unlocks the buttons
            // again.
            Account.signInWithGoogle(activity, done);
        });

        action.setOnClickListener(v -> {
            if (working[0]) return;
            String emailValue = email.getText().toString().trim();
            String passwordValue = password.getText().toString();
            if (!emailValue.contains("@") || emailValue.length() < 5) {
                showError.accept(activity.s(R.string.account_email_invalid));
                return;
            }
            // In create mode, an empty password is caught here as too short (0 < 8) and never
            // reaches the empty-password check below.
            if (mode[0] && passwordValue.length() < 8) {
                showError.accept(activity.s(R.string.account_password_short));
                return;
            }
            // Register enforces the policy up front; sign-in tries whatever the
            // user typed and lets the server say no.
            if (passwordValue.isEmpty()) {
                showError.accept(activity.s(R.string.account_password_empty));
                return;
            }
            error.setVisibility(View.GONE);
            setWorking.accept(true);
            if (mode[0]) {
                // Registration uses its own callback. On success it toasts that a verification
                // mail was sent to the typed address instead of a signed-in message. The name is
                // passed untrimmed.
                Account.register(activity, nameInput.getText().toString(), emailValue, passwordValue, err -> {
                    setWorking.accept(false);
                    if (err == null) {
                        dialog.dismiss();
                        activity.toast(activity.s(R.string.account_verify_sent, emailValue));
                        activity.onAccountChanged();
                    } else if (!err.isEmpty()) {
                        showError.accept(err);
                    }
                });
            } else {
                Account.signInWithEmail(activity, emailValue, passwordValue, done);
            }
        });

        // The forgot link uses a looser check than the action button (only "@") and does not set
        // working. Unlike done, it passes any non-null error to showError.
        forgot.setOnClickListener(v -> {
            String emailValue = email.getText().toString().trim();
            if (!emailValue.contains("@")) {
                showError.accept(activity.s(R.string.account_email_first));
                return;
            }
            Account.sendPasswordReset(activity, emailValue, err -> {
                if (err == null) {
                    activity.toast(activity.s(R.string.account_reset_sent, emailValue));
                } else {
                    showError.accept(err);
                }
            });
        });
        // Flipping the mode and re-running render also hides an error left over from the other
        // mode.
        switchLink.setOnClickListener(v -> {
            mode[0] = !mode[0];
            render.run();
        });
        dialog.show();
    }

    /**
     * Shows the signed-in account, or falls back to the sign-in sheet when there is no current
     * user. It builds the header, role box, subscription line, sign-in method, verification
     * actions and the VIP, admin and sign-out buttons, then starts a role refresh that patches
     * parts of the sheet in place.
     */
    void showAccount() {
        FirebaseUser user = Account.user(activity);
        if (user == null) {
            showSignIn();
            return;
        }
        String label = Account.displayLabel(activity);
        // A null email becomes "", so the comparisons and bullet text below need no null checks.
        String email = user.getEmail() == null ? "" : user.getEmail();
        LinearLayout col = Ui.column(activity);
        LinearLayout top = Ui.row(activity);
        top.addView(avatarWithBadge(label, email, Account.role(activity), 54), Ui.lp(activity.dp(60), activity.dp(60)));
        LinearLayout titles = Ui.column(activity);
        titles.setPadding(activity.dp(14), 0, 0, 0);
        titles.addView(Ui.singleLine(Ui.text(activity, label, 17, Ui.INK, Ui.BOLD)));
        // The email line appears only when it adds information. It is skipped when empty or when
        // it equals the label, for example when the label is the email itself.
        if (!email.isEmpty() && !email.equals(label)) {
            titles.addView(Ui.singleLine(Ui.text(activity, email, 13, Ui.MUTED, Ui.REGULAR)));
        }
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(top, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, activity.dp(8)));

        LinearLayout roleBox = Ui.column(activity);
        fillRole(roleBox);
        col.addView(roleBox);
        if (Account.paidVip(activity)) {
            col.addView(activity.bullet(R.drawable.ic_vip, Ui.roleColor("vip"),
                    activity.s(R.string.vip_sub_title), activity.purchaseUi.subscriptionLine()));
        }
        col.addView(activity.bullet(R.drawable.ic_lock, Ui.MUTED, activity.s(Account.usesGoogle(user)
                ? R.string.account_with_google : R.string.account_with_email), email));

        // The dialog is created last, after every handler that dismisses it is wired. The array
        // lets those lambdas see it later, and the null checks cover a tap before it is assigned.
        final Dialog[] holder = new Dialog[1];
        // This starts before the sheet exists. On completion, with or without an error, it
        // rebuilds the role box and swaps the avatar at index 0, reusing the old layout params so
        // the 60dp slot stays the same. The VIP and admin buttons further down are not rebuilt and
        // still reflect the role at the time the sheet opened.
        Account.refreshRole(activity, error -> {
            roleBox.removeAllViews();
            fillRole(roleBox);
            View oldAvatar = top.getChildAt(0);
            top.removeViewAt(0);
            top.addView(avatarWithBadge(label, email, Account.role(activity), 54), 0, oldAvatar.getLayoutParams());
            activity.afterRoleRefresh(error);
        });

        // Shown only for password-based accounts whose email is not yet verified.
        if (Account.usesPassword(user) && !user.isEmailVerified()) {
            col.addView(activity.bullet(R.drawable.ic_warning, Ui.AMBER,
                    activity.s(R.string.account_unverified_title), activity.s(R.string.account_unverified_body, email)));
            LinearLayout actions = Ui.row(activity);
            LinearLayout resend = Ui.pill(activity, 0, activity.s(R.string.account_resend), Ui.INK, Ui.SURFACE_3, 22);
            resend.setOnClickListener(v -> Account.resendVerification(activity, err ->
                    activity.toast(err == null ? activity.s(R.string.account_verification_sent) : err)));
            actions.addView(resend, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
            actions.addView(Ui.spacer(activity, 8, 1));
            LinearLayout refresh = Ui.pill(activity, 0, activity.s(R.string.account_i_verified), Ui.ACCENT_INK, Ui.ACCENT, 22);
            // The user is read again after reload so the verified flag reflects the refreshed
            // state. Success closes the sheet and notifies the activity. An unverified result or
            // an error only toasts and leaves the sheet open.
            refresh.setOnClickListener(v -> Account.reload(activity, err -> {
                FirebaseUser current = Account.user(activity);
                if (err != null) {
                    activity.toast(err);
                } else if (current != null && current.isEmailVerified()) {
                    activity.toast(activity.s(R.string.account_verified_ok));
                    if (holder[0] != null) holder[0].dismiss();
                    activity.onAccountChanged();
                } else {
                    activity.toast(activity.s(R.string.account_not_verified_yet));
                }
            }));
            actions.addView(refresh, new LinearLayout.LayoutParams(0, activity.dp(46), 1));
            col.addView(actions, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(4), 0, activity.dp(4)));
        }

        // The same VIP conditions as in addSettingsRows, shown as buttons. Each button dismisses
        // this sheet before moving on.
        if (Account.paidVip(activity)) {
            LinearLayout manage = Ui.pill(activity, R.drawable.ic_vip,
                    activity.s(R.string.vip_manage), Ui.INK, Ui.SURFACE_3, 24);
            manage.setOnClickListener(v -> {
                if (holder[0] != null) holder[0].dismiss();
                Payments.openPortal(activity);
            });
            col.addView(manage, Ui.margins(Ui.lp(-1, activity.dp(50)), 0, activity.dp(14), 0, 0));
        } else if ("user".equals(Account.role(activity))) {
            LinearLayout getVip = Ui.pill(activity, R.drawable.ic_vip,
                    activity.s(R.string.vip_get), Ui.ACCENT_INK, Ui.AMBER, 24);
            getVip.setOnClickListener(v -> {
                if (holder[0] != null) holder[0].dismiss();
                activity.purchaseUi.showVipPlans();
            });
            col.addView(getVip, Ui.margins(Ui.lp(-1, activity.dp(50)), 0, activity.dp(14), 0, 0));
        }
        if (Account.isAdmin(activity)) {
            LinearLayout admin = Ui.pill(activity, R.drawable.ic_admin, activity.s(R.string.admin_panel), Ui.ACCENT_INK, Ui.ACCENT, 24);
            admin.setOnClickListener(v -> {
                if (holder[0] != null) holder[0].dismiss();
                showAdminPanel();
            });
            col.addView(admin, Ui.margins(Ui.lp(-1, activity.dp(50)), 0, activity.dp(14), 0, 0));
        }
        LinearLayout signOut = Ui.pill(activity, R.drawable.ic_back, activity.s(R.string.account_sign_out), Ui.INK, Ui.SURFACE_3, 24);
        // The order is dismiss, then sign out, then onAccountChanged, so whatever the activity
        // refreshes already sees the signed-out state.
        signOut.setOnClickListener(v -> {
            if (holder[0] != null) holder[0].dismiss();
            Account.signOut(activity);
            activity.toast(activity.s(R.string.account_signed_out));
            activity.onAccountChanged();
        });
        col.addView(signOut, Ui.margins(Ui.lp(-1, activity.dp(50)), 0, activity.dp(8), 0, 0));
        holder[0] = activity.sheet(activity.s(R.string.account_title), col);
        holder[0].show();
    }

    /** Asks for confirmation, then deletes the signed-in account. */
    void confirmDelete() {
        // Does nothing when signed out. Passing true marks the confirmation as destructive.
        // onAccountChanged runs after both success and failure, with the error text as the toast
        // on failure.
        if (!Account.signedIn(activity)) return;
        activity.confirm(activity.s(R.string.account_delete_title), activity.s(R.string.account_delete_body),
                activity.s(R.string.account_delete), true, () -> Account.deleteAccount(activity, err -> {
                    activity.toast(err == null ? activity.s(R.string.account_deleted) : err);
                    activity.onAccountChanged();
                }));
    }

    /**
     * Builds the admin panel. It holds the stats overview, a grant-access box for superadmins
     * only, and a searchable, tab-filtered user list. load fetches users and stats. render redraws
     * only from memory, so typing in search or tapping a chip triggers no new fetch.
     */
    void showAdminPanel() {
        boolean superAdmin = Account.isSuperAdmin(activity);
        LinearLayout col = Ui.column(activity);

        col.addView(activity.sectionTitle(activity.s(R.string.admin_overview)));
        LinearLayout overview = Ui.column(activity);
        col.addView(overview);

        // These stay null unless the viewer is a superadmin. They are copied into effectively
        // final locals for the lambdas and used only inside superAdmin branches.
        EditText emailInput = null;
        LinearLayout grantVip = null;
        LinearLayout grantAdmin = null;
        if (superAdmin) {
            col.addView(activity.sectionTitle(activity.s(R.string.admin_give_access)));
            LinearLayout give = Ui.column(activity);
            give.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
            give.setBackground(Ui.rect(Ui.SURFACE_2, activity.dp(18)));
            emailInput = activity.input(activity.s(R.string.account_email), "", false);
            emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            emailInput.setBackground(Ui.rect(Ui.SURFACE, activity.dp(14), Ui.STROKE, activity.dp(1)));
            give.addView(emailInput);
            LinearLayout actions = Ui.row(activity);
            grantVip = Ui.pill(activity, R.drawable.ic_vip, activity.s(R.string.admin_add_vip), Ui.INK, Ui.SURFACE_3, 22);
            actions.addView(grantVip, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
            actions.addView(Ui.spacer(activity, 8, 1));
            grantAdmin = Ui.pill(activity, R.drawable.ic_admin, activity.s(R.string.admin_add_admin), Ui.ACCENT_INK, Ui.ACCENT, 22);
            actions.addView(grantAdmin, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
            give.addView(actions, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(10), 0, 0));
            TextView hint = Ui.text(activity, activity.s(R.string.admin_access_hint), 12, Ui.MUTED, Ui.REGULAR);
            hint.setLineSpacing(activity.dp(2), 1f);
            give.addView(hint, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(10), 0, 0));
            col.addView(give);
        }

        col.addView(activity.sectionTitle(activity.s(R.string.admin_accounts)));
        EditText search = activity.input(activity.s(R.string.admin_search_hint), "", false);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        col.addView(search);

        HorizontalScrollView tabsScroll = new HorizontalScrollView(activity);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = Ui.row(activity);
        tabsScroll.addView(tabRow);
        col.addView(tabsScroll, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(10), 0, activity.dp(6)));

        TextView loading = Ui.text(activity, activity.s(R.string.admin_loading), 13, Ui.MUTED, Ui.REGULAR);
        col.addView(loading, Ui.margins(Ui.lp(-1, -2), activity.dp(4), activity.dp(4), 0, activity.dp(4)));
        LinearLayout users = Ui.column(activity);
        col.addView(users);

        final Dialog dialog = activity.sheet(activity.s(R.string.admin_panel), col);
        // The last successful fetch. It is replaced wholesale on each load, and render only reads
        // it.
        final List<Account.UserRow> all = new ArrayList<>();
        // The current tab key. It starts at "all", which matches every row through the default
        // case in matches.
        final String[] tab = {"all"};
        // Holder arrays let render and load refer to each other. Chips call render[0], and each
        // user row receives load[0] as its reload action.
        final Runnable[] render = new Runnable[1];
        final Runnable[] load = new Runnable[1];

        EditText finalEmail = emailInput;
        LinearLayout finalVip = grantVip;
        LinearLayout finalAdmin = grantAdmin;
        render[0] = () -> {
            // The query is lowercased with Locale.ROOT, like the name and email it is compared
            // with, so matching ignores case without locale-specific rules.
            String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
            users.removeAllViews();
            int shown = 0;
            for (Account.UserRow row : all) {
                if (!matches(row, tab[0])) continue;
                // A row passes when the email or the name contains the query. An empty query skips
                // this test, so only the tab filters.
                if (!query.isEmpty() && !row.email.toLowerCase(Locale.ROOT).contains(query)
                        && !row.name.toLowerCase(Locale.ROOT).contains(query)) continue;
                users.addView(userRow(row, superAdmin, load[0]));
                shown++;
            }
            // The loading label doubles as the empty-state message. When no row passes both
            // filters, it shows the no-results text.
            loading.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
            if (shown == 0) loading.setText(activity.s(R.string.admin_no_results));
            // Chips are rebuilt on every render, so the highlight follows tab[0]. Their counts use
            // matches alone and ignore the search text.
            tabRow.removeAllViews();
            String[][] tabs = {
                    {"all", activity.s(R.string.chip_all)},
                    {"user", activity.s(R.string.admin_stat_free)},
                    {"vip", activity.s(R.string.role_vip)},
                    {"paid", activity.s(R.string.admin_stat_paying)},
                    {"admin", activity.s(R.string.admin_stat_admins)},
                    {"unverified", activity.s(R.string.admin_not_verified)},
            };
            for (String[] spec : tabs) {
                int count = 0;
                // For example, a paying VIP counts under "all", "vip" and "paid", and a superadmin
                // counts under "admin".
                for (Account.UserRow row : all) if (matches(row, spec[0])) count++;
                boolean active = spec[0].equals(tab[0]);
                TextView chip = Ui.text(activity, spec[1] + "  " + count, 13, active ? Ui.BG : Ui.INK_2, Ui.MEDIUM);
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(activity.dp(14), 0, activity.dp(14), 0);
                chip.setBackground(Ui.ripple(active ? Ui.rect(Ui.INK, activity.dp(17))
                        : Ui.rect(Ui.SURFACE, activity.dp(17), Ui.STROKE, activity.dp(1)), activity.dp(17)));
                chip.setOnClickListener(v -> {
                    tab[0] = spec[0];
                    render[0].run();
                });
                LinearLayout.LayoutParams chipParams = Ui.lp(-2, activity.dp(34));
                chipParams.rightMargin = activity.dp(8);
                tabRow.addView(chip, chipParams);
            }
        };

        // Shows the loading text, then fetches. On error it puts the message in the loading label
        // and keeps the previous list and overview. On success it replaces the overview and the
        // list, then renders.
        load[0] = () -> {
            loading.setVisibility(View.VISIBLE);
            loading.setText(activity.s(R.string.admin_loading));
            Account.listUsers(activity, (rows, stats, err) -> {
                if (err != null) {
                    loading.setText(err);
                    return;
                }
                overview.removeAllViews();
                fillOverview(overview, stats);
                all.clear();
                all.addAll(rows);
                render[0].run();
            });
        };

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Every keystroke re-filters the in-memory list with no fetch.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { render[0].run(); }
            @Override public void afterTextChanged(Editable s) { }
        });

        if (superAdmin) {
            // One handler serves both buttons. The role is bound for each button by identity: the
            // admin button sets "admin" and the other sets "vip".
            LinearLayout[] actions = {finalAdmin, finalVip};
            for (LinearLayout button : actions) {
                String role = button == finalAdmin ? "admin" : "vip";
                button.setOnClickListener(v -> {
                    // Requires only an "@" and reports a bad value on the field itself. The button
                    // is disabled while the request runs and re-enabled on either outcome. Success
                    // clears the field and reloads, so counts and rows reflect the new role.
                    String target = finalEmail.getText().toString().trim();
                    if (!target.contains("@")) {
                        finalEmail.setError(activity.s(R.string.account_email_invalid));
                        return;
                    }
                    button.setEnabled(false);
                    Account.setRole(activity, target, role, err -> {
                        button.setEnabled(true);
                        if (err == null) {
                            activity.toast(activity.s(R.string.admin_role_set, target, roleName(role)));
                            finalEmail.setText("");
                            load[0].run();
                        } else {
                            activity.toast(err);
                        }
                    });
                });
            }
        }

        // The sheet is shown before the fetch starts, so the loading text is visible while the
        // request is pending.
        dialog.show();
        load[0].run();
    }

    /**
     * Maps tab keys to row predicates. "admin" includes superadmins, "paid" and "unverified" cut
     * across roles, and "all" or any unknown key matches every row.
     */
    private static boolean matches(Account.UserRow row, String tab) {
        switch (tab) {
            case "user": return "user".equals(row.role);
            case "vip": return "vip".equals(row.role);
            case "admin": return "admin".equals(row.role) || "superadmin".equals(row.role);
            case "paid": return row.paid;
            case "unverified": return !row.verified;
            default: return true;
        }
    }

    /**
     * Each grid row is a flat list of value and string-id pairs: even indexes hold the counts and
     * odd indexes hold the label ids. i steps by 2, so six entries make three tiles. The admins
     * tile adds admins and superAdmins together. A third row holds the paying tile plus whatever
     * DirectPayments adds beside it.
     */
    private void fillOverview(LinearLayout container, Account.UserStats stats) {
        int[][] grid = {
                {stats.total, R.string.admin_stat_total, stats.activeThisWeek, R.string.admin_stat_active, stats.newThisWeek, R.string.admin_stat_new},
                {stats.free, R.string.admin_stat_free, stats.vips, R.string.admin_stat_vip, stats.admins + stats.superAdmins, R.string.admin_stat_admins},
        };
        for (int[] rowSpec : grid) {
            LinearLayout row = Ui.row(activity);
            for (int i = 0; i < rowSpec.length; i += 2) {
                // The spacer goes only between tiles, never before the first one.
                if (i > 0) row.addView(Ui.spacer(activity, 8, 1));
                LinearLayout tile = Ui.column(activity);
                tile.setPadding(activity.dp(12), activity.dp(10), activity.dp(8), activity.dp(10));
                tile.setBackground(Ui.rect(Ui.SURFACE_2, activity.dp(16)));
                tile.addView(Ui.text(activity, String.valueOf(rowSpec[i]), 19, Ui.INK, Ui.BOLD));
                tile.addView(Ui.singleLine(Ui.text(activity, activity.s(rowSpec[i + 1]), 11.5f, Ui.MUTED, Ui.MEDIUM)));
                row.addView(tile, new LinearLayout.LayoutParams(0, -2, 1));
            }
            container.addView(row, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, activity.dp(8)));
        }
        LinearLayout paidRow = Ui.row(activity);
        LinearLayout paying = Ui.column(activity);
        paying.setPadding(activity.dp(12), activity.dp(10), activity.dp(8), activity.dp(10));
        paying.setBackground(Ui.rect(Ui.SURFACE_2, activity.dp(16)));
        paying.addView(Ui.text(activity, String.valueOf(stats.paying), 19, Ui.INK, Ui.BOLD));
        paying.addView(Ui.singleLine(Ui.text(activity, activity.s(R.string.admin_stat_paying),
                11.5f, Ui.MUTED, Ui.MEDIUM)));
        // A height of -1 (match parent) stretches the paying tile to the row height set by the
        // tile added next to it.
        paidRow.addView(paying, new LinearLayout.LayoutParams(0, -1, 1));
        DirectPayments.addAdminTile(activity, paidRow);
        container.addView(paidRow, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, activity.dp(8)));
    }

    /**
     * Builds one clickable card per user. The title falls back to the email when the name is
     * empty, and the email is shown under it only when both are present. Badges show the role,
     * verification, and payment when it applies.
     */
    private View userRow(Account.UserRow row, boolean superAdmin, Runnable reload) {
        LinearLayout line = Ui.row(activity);
        line.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
        line.setBackground(Ui.ripple(Ui.rect(Ui.SURFACE_2, activity.dp(18)), activity.dp(18)));

        String title = row.name.isEmpty() ? row.email : row.name;
        line.addView(avatarWithBadge(title, row.email, row.role, 40), Ui.lp(activity.dp(44), activity.dp(44)));
        LinearLayout titles = Ui.column(activity);
        titles.setPadding(activity.dp(12), 0, activity.dp(6), 0);
        titles.addView(Ui.singleLine(Ui.text(activity, title, 14.5f, Ui.INK, Ui.MEDIUM)));
        if (!row.name.isEmpty() && !row.email.isEmpty()) {
            titles.addView(Ui.singleLine(Ui.text(activity, row.email, 12.5f, Ui.MUTED, Ui.REGULAR)));
        }
        LinearLayout badges = Ui.row(activity);
        // A role with no icon (roleIcon returns 0) gets the "user" chip styling but keeps the
        // label from roleName of its actual role.
        badges.addView(Ui.roleIcon(row.role) != 0
                ? Ui.roleChip(activity, row.role, roleName(row.role))
                : Ui.roleChip(activity, "user", roleName(row.role)));
        badges.addView(verifiedChip(row.verified), Ui.margins(Ui.lp(-2, -2), activity.dp(6), 0, 0, 0));
        // Paying users get their own marker regardless of their role.
        if (row.paid) badges.addView(paidChip(), Ui.margins(Ui.lp(-2, -2), activity.dp(6), 0, 0, 0));
        titles.addView(badges, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(5), 0, 0));
        line.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        line.addView(Ui.icon(activity, R.drawable.ic_chevron_right, Ui.FAINT), Ui.lp(activity.dp(20), activity.dp(20)));

        // Passes superAdmin and reload through, so the detail sheet can decide which actions to
        // show and refresh the list after a change.
        line.setOnClickListener(v -> showUserDetails(row, superAdmin, reload));
        // The params are set on the view itself because the caller adds it with plain addView. The
        // bottom margin spaces the cards apart.
        LinearLayout.LayoutParams params = Ui.lp(-1, -2);
        params.bottomMargin = activity.dp(8);
        line.setLayoutParams(params);
        return line;
    }

    /** Small "paid" marker shown next to a user's role in the admin list. */
    private View paidChip() {
        TextView paid = Ui.text(activity, activity.s(R.string.admin_paid), 10.5f, Ui.AMBER, Ui.BOLD);
        paid.setPadding(activity.dp(8), activity.dp(2), activity.dp(8), activity.dp(2));
        paid.setBackground(Ui.rect(Ui.alpha(Ui.AMBER, 0.14f), activity.dp(10)));
        return paid;
    }

    /** Verified / not-verified chip for the admin user list. */
    private View verifiedChip(boolean verified) {
        LinearLayout chip = Ui.row(activity);
        // One colour drives the 14% alpha background, the icon and the text: the accent colour
        // when verified, amber when not.
        int color = verified ? Ui.ACCENT : Ui.AMBER;
        chip.setPadding(activity.dp(7), activity.dp(2), activity.dp(8), activity.dp(2));
        chip.setBackground(Ui.rect(Ui.alpha(color, 0.14f), activity.dp(10)));
        chip.addView(Ui.icon(activity, verified ? R.drawable.ic_check_circle : R.drawable.ic_warning, color),
                Ui.lp(activity.dp(12), activity.dp(12)));
        chip.addView(Ui.text(activity, activity.s(verified ? R.string.admin_verified : R.string.admin_not_verified),
                        10.5f, color, Ui.BOLD),
                Ui.margins(Ui.lp(-2, -2), activity.dp(4), 0, 0, 0));
        return chip;
    }

    /** Per-user sheet: details, role changes, call unlock and deletion. */
    private void showUserDetails(Account.UserRow row, boolean superAdmin, Runnable reload) {
        LinearLayout col = Ui.column(activity);
        final Dialog[] holder = new Dialog[1];
        // Calling close before the sheet is assigned does nothing, and each action calls it before
        // starting its own work.
        Runnable close = () -> {
            if (holder[0] != null) holder[0].dismiss();
        };
        String title = row.name.isEmpty() ? row.email : row.name;
        LinearLayout top = Ui.row(activity);
        top.addView(avatarWithBadge(title, row.email, row.role, 54), Ui.lp(activity.dp(60), activity.dp(60)));
        LinearLayout titles = Ui.column(activity);
        titles.setPadding(activity.dp(14), 0, 0, 0);
        titles.addView(Ui.singleLine(Ui.text(activity, title, 17, Ui.INK, Ui.BOLD)));
        // Unlike the list row, the email line here depends only on a name being present, since the
        // title already shows the email when there is no name.
        if (!row.name.isEmpty()) {
            titles.addView(Ui.singleLine(Ui.text(activity, row.email, 13, Ui.MUTED, Ui.REGULAR)));
        }
        top.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(top, Ui.margins(Ui.lp(-1, -2), 0, 0, 0, activity.dp(10)));

        col.addView(detailLine(activity.s(R.string.admin_detail_role), roleName(row.role)));
        col.addView(detailLine(activity.s(R.string.admin_detail_email),
                activity.s(row.verified ? R.string.admin_verified : R.string.admin_not_verified)));
        // Timestamps of zero or less are treated as missing and their lines are skipped.
        if (row.created > 0) {
            col.addView(detailLine(activity.s(R.string.admin_detail_joined), Ui.shortDate(activity, row.created)));
        }
        if (row.lastSignIn > 0) {
            col.addView(detailLine(activity.s(R.string.admin_detail_active), Ui.relativeAge(activity, row.lastSignIn)));
        }

        // Actions appear only for a superadmin viewing a non-superadmin that has an email, since
        // every action targets row.email. Non-super admins get the note instead. A superadmin
        // viewing another superadmin, or a row without an email, sees neither.
        if (superAdmin && !"superadmin".equals(row.role) && !row.email.isEmpty()) {
            col.addView(activity.sectionTitle(activity.s(R.string.admin_detail_change_role)));
            String[][] roles = {
                    {"user", activity.s(R.string.role_free), activity.s(R.string.admin_role_user_sub)},
                    {"vip", activity.s(R.string.role_vip), activity.s(R.string.admin_role_vip_sub)},
                    {"admin", activity.s(R.string.role_admin), activity.s(R.string.admin_role_admin_sub)},
            };
            for (String[] spec : roles) {
                // The current role gets a check and its role colour, and tapping it does nothing.
                // Any other role first closes the sheet, then calls setRole, and reloads the list
                // only on success.
                boolean current = spec[0].equals(row.role);
                View check = current ? Ui.icon(activity, R.drawable.ic_check_circle, Ui.ACCENT) : new View(activity);
                check.setLayoutParams(Ui.lp(activity.dp(22), activity.dp(22)));
                // "user" has no role icon, so it uses the person icon.
                int icon = "user".equals(spec[0]) ? R.drawable.ic_person : Ui.roleIcon(spec[0]);
                col.addView(activity.settingsRow(icon,
                        current ? Ui.roleColor(spec[0]) : Ui.MUTED,
                        spec[1], spec[2], check, () -> {
                            if (current) return;
                            close.run();
                            Account.setRole(activity, row.email, spec[0], err -> {
                                activity.toast(err == null
                                        ? activity.s(R.string.admin_role_set, row.email, spec[1]) : err);
                                if (err == null) reload.run();
                            });
                        }));
            }

            col.addView(activity.sectionTitle(activity.s(R.string.admin_calls_section)));
            // Unlock closes the sheet, asks for confirmation with the non-destructive flag, then
            // reports the result in a toast. No reload follows.
            col.addView(activity.settingsRow(R.drawable.ic_lock, Ui.AMBER,
                    activity.s(R.string.admin_unlock), activity.s(R.string.admin_unlock_sub), null, () -> {
                        close.run();
                        activity.confirm(activity.s(R.string.admin_unlock_title),
                                activity.s(R.string.admin_unlock_body, row.email), activity.s(R.string.admin_unlock),
                                false, () -> Account.unlockCalls(activity, row.email, err -> activity.toast(err == null
                                        ? activity.s(R.string.admin_unlocked, row.email) : err)));
                    }));

            col.addView(activity.sectionTitle(activity.s(R.string.section_account_danger)));
            // Delete asks for confirmation with the destructive flag. Success reloads the list, so
            // the deleted user's row and the counts update.
            col.addView(activity.settingsRow(R.drawable.ic_delete, Ui.DANGER,
                    activity.s(R.string.admin_delete), activity.s(R.string.admin_delete_sub), null, () -> {
                        close.run();
                        activity.confirm(activity.s(R.string.admin_delete_title),
                                activity.s(R.string.admin_delete_body, row.email), activity.s(R.string.action_delete),
                                true, () -> Account.deleteUser(activity, row.email, err -> {
                                    activity.toast(err == null ? activity.s(R.string.admin_deleted, row.email) : err);
                                    if (err == null) reload.run();
                                }));
                    }));
        } else if (!superAdmin) {
            TextView note = Ui.text(activity, activity.s(R.string.admin_only_super), 12.5f, Ui.MUTED, Ui.REGULAR);
            note.setLineSpacing(activity.dp(2), 1f);
            col.addView(note, Ui.margins(Ui.lp(-1, -2), 0, activity.dp(12), 0, 0));
        }
        holder[0] = activity.sheet(activity.s(R.string.admin_detail_title), col);
        holder[0].show();
    }

    /**
     * A fixed 120dp label column keeps the values aligned across lines, and the value takes the
     * remaining width through its weight.
     */
    private View detailLine(String label, String value) {
        LinearLayout row = Ui.row(activity);
        row.setPadding(activity.dp(4), activity.dp(7), activity.dp(4), activity.dp(7));
        row.addView(Ui.text(activity, label, 13, Ui.MUTED, Ui.MEDIUM),
                Ui.lp(activity.dp(120), -2));
        row.addView(Ui.text(activity, value, 13.5f, Ui.INK, Ui.REGULAR),
                new LinearLayout.LayoutParams(0, -2, 1));
        return row;
    }

    /**
     * Matches the role strings used in roleName. Any other value, including "user", gets the free
     * bullet in amber instead of a role colour.
     */
    private void fillRole(LinearLayout cell) {
        String role = Account.role(activity);
        if ("superadmin".equals(role)) {
            cell.addView(activity.bullet(R.drawable.ic_crown, Ui.roleColor(role),
                    activity.s(R.string.role_superadmin), activity.s(R.string.role_superadmin_body)));
        } else if ("admin".equals(role)) {
            cell.addView(activity.bullet(R.drawable.ic_admin, Ui.roleColor(role),
                    activity.s(R.string.role_admin), activity.s(R.string.role_admin_body)));
        } else if ("vip".equals(role)) {
            cell.addView(activity.bullet(R.drawable.ic_vip, Ui.roleColor(role),
                    activity.s(R.string.role_vip), activity.s(R.string.role_vip_body)));
        } else {
            cell.addView(activity.bullet(R.drawable.ic_star_outline, Ui.AMBER,
                    activity.s(R.string.role_free), activity.s(R.string.role_free_body)));
        }
    }

    /**
     * The circle shows initials on a colour picked from the email, so the same email keeps the
     * same colour. The text is 18 when dp is 50 or more and 13 otherwise (54 gives 18, 40 gives
     * 13). A badge is added only when the role has an icon. Its size is dp * 0.46 rounded, so 54
     * gives 25dp and 40 gives 18dp. The icon inside is 58% of the badge's pixels. The badge sits
     * at the bottom end, and the SURFACE-coloured ring separates it from the avatar.
     */
    private View avatarWithBadge(String label, String email, String role, int dp) {
        FrameLayout stack = new FrameLayout(activity);
        TextView initials = Ui.text(activity, Ui.initials(label), dp >= 50 ? 18 : 13, Color.WHITE, Ui.BOLD);
        initials.setGravity(Gravity.CENTER);
        initials.setBackground(Ui.oval(Ui.avatarColor(email)));
        stack.addView(initials, new FrameLayout.LayoutParams(activity.dp(dp), activity.dp(dp)));
        int icon = Ui.roleIcon(role);
        if (icon != 0) {
            int badge = activity.dp(Math.round(dp * 0.46f));
            FrameLayout marker = new FrameLayout(activity);
            GradientDrawable ring = Ui.oval(Ui.roleColor(role));
            ring.setStroke(activity.dp(2), Ui.SURFACE);
            marker.setBackground(ring);
            marker.addView(Ui.icon(activity, icon, Ui.BG),
                    new FrameLayout.LayoutParams(Math.round(badge * 0.58f), Math.round(badge * 0.58f), Gravity.CENTER));
            stack.addView(marker, new FrameLayout.LayoutParams(badge, badge, Gravity.BOTTOM | Gravity.END));
        }
        return stack;
    }

    /**
     * A text link with a ripple over a transparent rounded background. The 10dp vertical padding
     * enlarges the touch area without a visible button shape.
     */
    private TextView link(String label) {
        TextView view = Ui.text(activity, label, 13, Ui.ACCENT, Ui.MEDIUM);
        view.setPadding(activity.dp(4), activity.dp(10), activity.dp(4), activity.dp(10));
        view.setBackground(Ui.ripple(Ui.rect(Color.TRANSPARENT, activity.dp(10)), activity.dp(10)));
        return view;
    }
}
