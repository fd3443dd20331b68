// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

/** The reply to a purchase: the billing result and the purchase token. */
public final class PurchaseResultResponse {
    public final Object billingResult;
    public final String token;

    public PurchaseResultResponse(Object billingResult, String token) {
        this.billingResult = billingResult;
        this.token = token;
    }
}
