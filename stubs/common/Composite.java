// Stand-in for the event-log transport library (served by no registry here).
package common;

import metrics.ClientReport;

/** Builds a ClientReport. */
public final class Composite {
    public Object timeWindow;
    public Object entries;
    public Object globalMetrics;
    public String namespace;

    public Composite(int kind, boolean unused) {
    }

    public ClientReport build() {
        return new ClientReport(timeWindow, entries, globalMetrics, namespace);
    }
}
