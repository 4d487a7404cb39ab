package app.briberel;

/** VIP plans and the keep-calls sheet. Skeleton: the purchases issue fills it. */
final class PurchaseUi {
    private final MainActivity activity;

    PurchaseUi(MainActivity activity) {
        this.activity = activity;
    }

    void showVipPlans() {
    }

    String subscriptionLine() {
        return "";
    }

    void showKeep(String dayLabel, String day, String weekRange, String weekKey, int paidCents) {
    }
}
