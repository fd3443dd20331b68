// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package purchases;

/** A product as sent to the Dart side. */
public final class ChoiceProduct {
    public final String id;
    public final String offerToken;
    public final ProductType type;

    public ChoiceProduct(String id, String offerToken, ProductType type) {
        this.id = id;
        this.offerToken = offerToken;
        this.type = type;
    }
}
