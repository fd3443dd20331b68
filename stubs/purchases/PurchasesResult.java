// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

import java.util.List;

/** The reply to a purchases query: the billing result and the purchases. */
public final class PurchasesResult {
    public final Object billingResult;
    public final List<?> purchases;

    public PurchasesResult(Object billingResult, List<?> purchases) {
        this.billingResult = billingResult;
        this.purchases = purchases;
    }
}
