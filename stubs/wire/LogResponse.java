// Stand-in for the event-log transport library (served by no registry here).
package wire;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

/** The backend's JSON answer. */
public final class LogResponse {
    public final long nextRequestMillis;

    public LogResponse(long nextRequestMillis) {
        this.nextRequestMillis = nextRequestMillis;
    }

    public static LogResponse parse(BufferedReader reader) throws IOException {
        try {
            return new LogResponse(new JSONObject(reader.lines().collect(Collectors.joining())).optLong("nextRequestWaitMillis"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
