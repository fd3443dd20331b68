// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package base;

/** A product of an alternative billing choice. */
public final class ChoiceItem {
    public final String id;
    public final String offerToken;
    public final String type;

    public ChoiceItem(String id, String offerToken, String type) {
        this.id = id;
        this.offerToken = offerToken;
        this.type = type;
    }
}
