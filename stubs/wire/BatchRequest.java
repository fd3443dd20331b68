// Stand-in for the event-log transport library (served by no registry here).
package wire;

import java.util.List;

/** A batch of log requests. */
public final class BatchRequest {
    public final List<?> logRequests;

    public BatchRequest(List<?> logRequests) {
        this.logRequests = logRequests;
    }
}
