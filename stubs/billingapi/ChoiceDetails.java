// Stand-in for the in-app purchase plugin and its billing library (served by no registry here).
package billingapi;

import java.util.ArrayList;

import org.json.JSONObject;

/** What the user chose in alternative billing: the original JSON and the products. */
public final class ChoiceDetails {
    public final JSONObject json;
    public final ArrayList<?> products;

    public ChoiceDetails(JSONObject json, ArrayList<?> products) {
        this.json = json;
        this.products = products;
    }
}
