// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package base;

/** A billing result: response code and debug message. */
public final class BillingOutcome {
    public final int responseCode;
    public final String debugMessage;

    public BillingOutcome(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }
}
