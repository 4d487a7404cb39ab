/*
 * Connects to Play Billing, loads details for two one-time products and one subscription, exposes
 * their Store prices, and launches purchase flows. Callers go through connect, which queues
 * actions until the connection is up and both product queries have answered. Purchases reach
 * handle either fresh from onPurchasesUpdated or re-queried by recover, and each token is sent to
 * the verifyPlayPurchase callable, whose reply chooses the toast and whether
 * activity.onPaymentCompleted runs. Callbacks hop to the UI thread, so details, inFlight, waiting
 * and connecting are used from that one thread.
 */
package app.briberel;

import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Google Play Billing (subscriptions + one-time packs).
 *
 * <p>Entitlement is not granted from a Play callback: the purchase token is sent to the
 * {@code verifyPlayPurchase} Cloud Function, and its answer decides what the UI reports.
 */
final class PlayBilling implements PurchasesUpdatedListener {

    /**
     * Store product ids: loadProducts queries VIP as a subscription and DAY and WEEK as one-time
     * products, and VIP also goes into the manageSubscription URL.
     */
    static final String VIP = "vip", DAY = "keep_day", WEEK = "keep_week";
    /**
     * Base plan ids that basePlan matches against each VIP offer's base plan id.
     */
    private static final String PLAN_MONTHLY = "monthly", PLAN_YEARLY = "yearly";

    private final MainActivity activity;
    private final BillingClient client;
    /** productId -> details, filled once the product query succeeds. */
    private final Map<String, ProductDetails> details = new HashMap<>();
    /**
     * A token is added before the verify call and removed when it completes, so a purchase
     * reported twice at once, by onPurchasesUpdated and recover, is sent only once.
     */
    private final Set<String> inFlight = new HashSet<>();   // tokens currently being verified
    /**
     * Actions queued by connect while connecting or loading; they run in order once both product
     * queries answer, or are dropped if setup fails.
     */
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * Stops a second startConnection while one is pending; it is cleared on setup failure, after
     * product loading or on disconnect.
     */
    private boolean connecting;

    PlayBilling(MainActivity activity) {
        this.activity = activity;
        // Pending purchases are enabled for one-time products, which is why handle must cope with
        // PENDING state.
        this.client = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
    }

    /**
     * Connect, then run {@code whenReady} on the UI thread.
     * If a connection is up with products already loaded it runs synchronously.
     */
    void connect(Runnable whenReady) {
        // The fast path also needs loaded details, so a ready client whose first product query
        // came back empty reconnects and queries again.
        if (client.isReady() && !details.isEmpty()) {
            if (whenReady != null) whenReady.run();
            return;
        }
        // Queued before the connecting check so a caller arriving mid-connection still runs when
        // loading finishes.
        if (whenReady != null) waiting.add(whenReady);
        if (connecting) return;
        connecting = true;
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                activity.runOnUiThread(() -> {
                    // On failure every queued action is discarded, and the unavailable toast shows
                    // only if something was waiting.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        connecting = false;
                        boolean had = !waiting.isEmpty();
                        waiting.clear();
                        if (had) activity.toast(activity.s(R.string.pay_play_unavailable));
                        return;
                    }
                    // connecting stays true until both queries answer, so connect calls in the
                    // meantime only queue.
                    loadProducts(() -> {
                        connecting = false;
                        // Copied and cleared before running because a runnable may call connect
                        // again; iterating a copy avoids a ConcurrentModificationException.
                        List<Runnable> pending = new ArrayList<>(waiting);
                        waiting.clear();
                        for (Runnable r : pending) r.run();
                    });
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is reset; queued runnables stay in waiting and run after the next
                // successful setup.
                activity.runOnUiThread(() -> connecting = false);
            }
        });
    }

    private void loadProducts(Runnable then) {
        // Countdown shared by both query callbacks, both on the UI thread; left goes 2 to 1 on the
        // first answer and 1 to 0 on the second, whichever arrives first, and only then runs then.
        final int[] left = {2};
        Runnable step = () -> {
            if (--left[0] == 0) then.run();
        };
        query(BillingClient.ProductType.INAPP, Arrays.asList(DAY, WEEK), step);
        query(BillingClient.ProductType.SUBS, Collections.singletonList(VIP), step);
    }

    private void query(String productType, List<String> ids, Runnable after) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(id)
                    .setProductType(productType)
                    .build());
        }
        client.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, queryResult) -> activity.runOnUiThread(() -> {
                    // A failed query leaves details unchanged but still counts down, so loading
                    // finishes even with nothing loaded.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                            && queryResult != null) {
                        for (ProductDetails d : queryResult.getProductDetailsList()) {
                            details.put(d.getProductId(), d);
                        }
                    }
                    after.run();
                }));
    }

    /**
     * Localized price straight from the Store
     */
    String price(String productId) {
        // Null when products are not loaded or the product carries no one-time offer details.
        ProductDetails d = details.get(productId);
        ProductDetails.OneTimePurchaseOfferDetails otp =
                d == null ? null : d.getOneTimePurchaseOfferDetails();
        return otp == null ? null : otp.getFormattedPrice();
    }

    /** yearly/monthly price of the VIP base plan, straight from the Store. */
    String vipPrice(boolean yearly) {
        // Null until products load or when the base plan is not found.
        ProductDetails.PricingPhase phase = vipPhase(yearly);
        return phase == null ? null : phase.getFormattedPrice();
    }

    /** Per-month price on the yearly plan, in the store's own currency. */
    String vipPerMonth() {
        ProductDetails.PricingPhase phase = vipPhase(true);
        // A zero or negative amount returns null instead of a meaningless per-month price.
        if (phase == null || phase.getPriceAmountMicros() <= 0) return null;
        try {
            // Uses the device's first locale for separators but the Store's currency; an unknown
            // currency code throws and yields null.
            NumberFormat nf = NumberFormat.getCurrencyInstance(
                    activity.getResources().getConfiguration().getLocales().get(0));
            nf.setCurrency(Currency.getInstance(phase.getPriceCurrencyCode()));
            // Micros to currency units over twelve months: 59_990_000 micros gives 59.99 / 12 ≈
            // 4.999, shown as 5.00 in a two-decimal currency.
            return nf.format(phase.getPriceAmountMicros() / 12.0 / 1_000_000.0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Yearly saving as a whole percent, or -1 if it can't be shown. */
    int vipSaving() {
        ProductDetails.PricingPhase month = vipPhase(false);
        ProductDetails.PricingPhase year = vipPhase(true);
        // Only the monthly amount is checked for zero because it is the divisor.
        if (month == null || year == null || month.getPriceAmountMicros() <= 0) return -1;
        // Example: monthly 4.99 and yearly 39.99 give 100 - 3999 / 59.88 ≈ 100 - 66.78 = 33.22,
        // rounded to 33.
        float cheaper = 100f - year.getPriceAmountMicros() * 100f
                / (month.getPriceAmountMicros() * 12f);
        // A yearly price above twelve months is reported as 0 instead of a negative saving.
        return Math.max(0, Math.round(cheaper));
    }

    /**
     * Finds the plain offer for the given VIP base plan, passing over promotional offers on the
     * same plan; null if VIP is not loaded or has no such plan.
     */
    private ProductDetails.SubscriptionOfferDetails basePlan(String basePlanId) {
        ProductDetails d = details.get(VIP);
        if (d == null || d.getSubscriptionOfferDetails() == null) return null;
        for (ProductDetails.SubscriptionOfferDetails offer : d.getSubscriptionOfferDetails()) {
            // the base plan itself has no offerId; discounted offers/free-trials do
            if (basePlanId.equals(offer.getBasePlanId()) && offer.getOfferId() == null) {
                return offer;
            }
        }
        return null;
    }

    private ProductDetails.PricingPhase vipPhase(boolean yearly) {
        ProductDetails.SubscriptionOfferDetails offer =
                basePlan(yearly ? PLAN_YEARLY : PLAN_MONTHLY);
        if (offer == null) return null;
        List<ProductDetails.PricingPhase> phases =
                offer.getPricingPhases().getPricingPhaseList();
        // The last pricing phase is the one that follows any earlier phases, read as the plan's
        // ongoing price.
        return phases.isEmpty() ? null : phases.get(phases.size() - 1);
    }

    /** Buy a one-time calls pack. */
    void buyCalls(String profileId, boolean week) {
        final String productId = week ? WEEK : DAY;
        // Details are read inside connect's callback so they reflect a finished load; a product
        // still missing then shows the unavailable toast.
        connect(() -> {
            ProductDetails d = details.get(productId);
            if (d == null) {
                activity.toast(activity.s(R.string.pay_play_unavailable));
                return;
            }
            BillingFlowParams.ProductDetailsParams.Builder pd =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(d);
            ProductDetails.OneTimePurchaseOfferDetails otp = d.getOneTimePurchaseOfferDetails();
            // The one-time offer token is set only when the details supply one.
            if (otp != null && otp.getOfferToken() != null) {
                pd.setOfferToken(otp.getOfferToken());
            }
            launch(pd.build(), profileId);
        });
    }

    /** Buy the VIP subscription. */
    void buyVip(boolean yearly) {
        connect(() -> {
            ProductDetails d = details.get(VIP);
            // The chosen base plan's offer token selects monthly or yearly billing, so a missing
            // plan counts as unavailable.
            ProductDetails.SubscriptionOfferDetails offer = basePlan(yearly ? PLAN_YEARLY : PLAN_MONTHLY);
            if (d == null || offer == null) {
                activity.toast(activity.s(R.string.pay_play_unavailable));
                return;
            }
            launch(BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(d)
                    .setOfferToken(offer.getOfferToken())
                    .build(), null);
        });
    }

    private void launch(BillingFlowParams.ProductDetailsParams params, String target) {
        // A signed-in uid is required because the account id bound to the purchase is derived from
        // it.
        String uid = Account.uid(activity);
        if (uid == null) {
            activity.toast(activity.s(R.string.account_sign_in_title));
            return;
        }
        // The account id is the SHA-256 hex of the uid, so one user gets the same value on every
        // purchase.
        BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params))
                // stable pseudonymous binding to the signed-in uid
                .setObfuscatedAccountId(sha256(uid));
        if (target != null) flow.setObfuscatedProfileId(target);
        BillingResult r = client.launchBillingFlow(activity, flow.build());
        // This result covers only launching the flow; the purchase outcome arrives in
        // onPurchasesUpdated. An already-owned item triggers recover so the existing purchase is
        // verified.
        if (r.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            recover();
        } else if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            activity.toast(activity.s(R.string.pay_play_unavailable));
        }
    }

    /** Google Play's own subscription page. */
    void manageSubscription() {
        // The sku and package parameters point the page at this app's VIP subscription.
        Uri uri = Uri.parse("https://play.google.com/store/account/subscriptions"
                + "?sku=" + VIP + "&package=" + activity.getPackageName());
        try {
            // Having no activity to handle the view intent throws, which is reported as no
            // browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (RuntimeException e) {
            activity.toast(activity.s(R.string.toast_no_browser));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Moves to the UI thread so inFlight and toasts are used from one thread.
        activity.runOnUiThread(() -> {
            int code = result.getResponseCode();
            if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Fresh purchases pass restore=false, so failures and pending states are toasted.
                for (Purchase p : purchases) handle(p, false);
            } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                activity.toast(activity.s(R.string.pay_cancelled));
            } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                // the Store still owns it
                recover();
            } else {
                activity.toast(activity.s(R.string.pay_play_failed));
            }
        });
    }

    /**
     * Restore what the Store already holds.
     */
    void recover() {
        // Does nothing while disconnected or signed out; unlike connect, it never starts a
        // connection.
        if (!client.isReady() || Account.uid(activity) == null) return;
        queryOwned(BillingClient.ProductType.INAPP, false);
        queryOwned(BillingClient.ProductType.SUBS, true);
    }

    private void queryOwned(String productType, boolean subscriptions) {
        client.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build(),
                (result, purchases) -> activity.runOnUiThread(() -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK
                            || purchases == null) {
                        return;
                    }
                    for (Purchase p : purchases) {
                        // acknowledged subscriptions are skipped
                        if (subscriptions && p.isAcknowledged()) continue;
                        // Each owned one-time purchase and each unacknowledged subscription is
                        // re-sent with restore=true, which silences failure and pending toasts.
                        handle(p, true);
                    }
                }));
    }

    private void handle(Purchase p, boolean restore) {
        // Pending purchases are not sent for verification; only a fresh one shows the processing
        // toast.
        if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            if (!restore) activity.toast(activity.s(R.string.pay_processing));
            return;
        }
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
        String token = p.getPurchaseToken();
        // Set.add returns false for a token already being verified, so a duplicate is dropped
        // until the first call completes.
        if (!inFlight.add(token)) return;

        HashMap<String, Object> args = new HashMap<>();
        args.put("token", token);
        // Only the first product id is sent, and a purchase with none sends an empty string.
        args.put("productId", p.getProducts().isEmpty() ? "" : p.getProducts().get(0));
        AccountIdentifiers ids = p.getAccountIdentifiers();
        if (ids != null && ids.getObfuscatedProfileId() != null) {
            args.put("target", ids.getObfuscatedProfileId());
        }

        // The listener is tied to the activity, so the Tasks API removes it when the activity
        // stops.
        Account.functions().getHttpsCallable("verifyPlayPurchase").call(args)
                .addOnCompleteListener(activity, t -> {
                    // The token is released first whatever the outcome, so a later recover can
                    // retry it.
                    inFlight.remove(token);
                    if (!t.isSuccessful() || t.getResult() == null) {
                        if (!restore) {
                            activity.toast(Account.functionsMessage(activity, t.getException()));
                        }
                        return;
                    }
                    Object data = t.getResult().getData();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> r = data instanceof Map
                            ? (Map<String, Object>) data : new HashMap<String, Object>();
                    boolean vip = "vip".equals(r.get("kind"));
                    if ("paid".equals(r.get("status"))) {
                        // During restore, a reply flagged already is skipped so granted purchases
                        // are not announced again on every recover.
                        if (restore && Boolean.TRUE.equals(r.get("already"))) return;
                        activity.toast(activity.s(vip ? R.string.pay_done_vip
                                : R.string.pay_done_calls));
                        // Only kind "vip" counts as the subscription; any other kind is reported
                        // as a calls pack.
                        activity.onPaymentCompleted(vip);
                    } else if ("processing".equals(r.get("status"))
                            && !restore) {
                        activity.toast(activity.s(R.string.pay_processing));
                    }
                });
    }

    /**
     * Closes the billing connection and ignores any runtime exception from doing so.
     */
    void end() {
        try {
            client.endConnection();
        } catch (RuntimeException ignored) {
        }
    }

    /** Lower-case hex SHA-256 of the UTF-8 string, or "" on failure. */
    static String sha256(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("SHA-256")
                    .digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            // Each byte prints as two lower-case hex digits, so a 32-byte digest gives 64
            // characters.
            for (byte x : d) b.append(String.format(Locale.US, "%02x", x));
            return b.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
