// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

import java.util.List;

/** The alternative billing choice sent to the Dart side. */
public final class AlternativeBillingChoice {
    public final String originalExternalTransactionId;
    public final String externalTransactionToken;
    public final List<ChoiceProduct> products;

    public AlternativeBillingChoice(String originalExternalTransactionId, String externalTransactionToken,
            List<ChoiceProduct> products) {
        this.originalExternalTransactionId = originalExternalTransactionId;
        this.externalTransactionToken = externalTransactionToken;
        this.products = products;
    }
}
