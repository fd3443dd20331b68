// Stand-in for the event-log transport library (served by no registry here).
package metrics;

import java.util.Collections;

/** The client's metrics: the dropped-event entries per log source, and what surrounds them. */
public final class ClientReport {
    public static final ClientReport DEFAULT_VALUE = new ClientReport(null, Collections.emptyList(), null, "");

    public final Object timeWindow;
    public final Object entries;
    public final Object globalMetrics;
    public final String namespace;

    public ClientReport(Object timeWindow, Object entries, Object globalMetrics, String namespace) {
        this.timeWindow = timeWindow;
        this.entries = entries;
        this.globalMetrics = globalMetrics;
        this.namespace = namespace;
    }
}
