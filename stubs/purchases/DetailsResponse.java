// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

/** The reply to a details query: the billing result and the details. */
public final class DetailsResponse {
    public final Object billingResult;
    public final String details;

    public DetailsResponse(Object billingResult, String details) {
        this.billingResult = billingResult;
        this.details = details;
    }
}
