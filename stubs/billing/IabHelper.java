package billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Play billing helper, which these machines cannot reach. No purchase goes
 * through: every product answers unpaid unless a test marks it bought with setPurchased.
 */
public class IabHelper {
    private final Set<String> purchased = new HashSet<>();

    /**
     * The empty body opens no purchase screen, while the Play billing helper starts the purchase
     * flow here.
     */
    public void launchPurchaseFlow(Activity activity, String productId) {
    }

    /** The products of the list that are bought. */
    public List<String> queryPurchases(List<String> productIds) {
        List<String> owned = new ArrayList<>(productIds);
        owned.retainAll(purchased);
        return owned;
    }

    /** For tests only. */
    public void setPurchased(String productId) {
        purchased.add(productId);
    }
}
