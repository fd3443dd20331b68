// Stand-in for the event-log transport library (served by no registry here).
package backend;

import json.EncoderConfig;

/** The HTTP backend's settings: read timeout and the JSON encoder. */
public final class Backend {
    public static final class Encoder {
        public final Object config;

        public Encoder(EncoderConfig config) {
            this.config = config;
        }
    }

    public final int readTimeout;
    public final Encoder encoder;

    public Backend(int readTimeout, EncoderConfig config) {
        this.readTimeout = readTimeout;
        this.encoder = new Encoder(config);
    }
}
