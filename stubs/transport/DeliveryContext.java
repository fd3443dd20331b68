// Stand-in for the event-log transport library (served by no registry here).
package transport;

import priority.PriorityCodec;

/** Where and how a batch of events is delivered: backend, priority and extras. */
public final class DeliveryContext {
    public static final class Builder {
        private String backendName;
        public PriorityCodec.Priority detail;
        public byte[] payload;

        public Builder setBackendName(String backendName) {
            this.backendName = backendName;
            return this;
        }

        public DeliveryContext build() {
            return new DeliveryContext(backendName, detail, payload);
        }
    }

    public final String backendName;
    public final PriorityCodec.Priority priority;
    public final byte[] extras;

    public DeliveryContext(String backendName, PriorityCodec.Priority priority, byte[] extras) {
        this.backendName = backendName;
        this.priority = priority;
        this.extras = extras;
    }

    public static Builder builder() {
        return new Builder();
    }
}
