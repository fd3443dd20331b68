// Stand-in for the event-log transport library (served by no registry here).
package backend;

import java.net.URL;

/** The backend's answer: status code, redirect target, and when to send next. */
public final class BackendResponse {
    public final int code;
    public final URL redirect;
    public final long nextRequestMillis;

    public BackendResponse(int code, URL redirect, long nextRequestMillis) {
        this.code = code;
        this.redirect = redirect;
        this.nextRequestMillis = nextRequestMillis;
    }
}
