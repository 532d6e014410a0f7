// Stand-in for the app store's in-app billing service, which cannot be had here. Nothing is ever
// bought: every product answers unpaid and every purchase is refused. Only a test may mark the
// products as bought, through setPurchasedForTest.
package billing;

import android.app.Activity;

public final class StoreBilling {
    private static boolean purchased = false;

    private StoreBilling() {
    }

    public static boolean isPurchased(String sku) {
        return purchased;
    }

    /**
     * True when the store granted the product.
     */
    public static boolean purchase(Activity activity, String sku) {
        return purchased;
    }

    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
