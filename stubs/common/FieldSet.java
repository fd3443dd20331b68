// Stand-in for the event-log transport library (served by no registry here).
package common;

import java.net.URL;

/** A request to the backend: URL, API key (or null) and the batch. */
public final class FieldSet {
    public final URL location;
    public final String detail;
    public final Object payload;

    public FieldSet(URL location, String detail, Object payload) {
        this.location = location;
        this.detail = detail;
        this.payload = payload;
    }
}
