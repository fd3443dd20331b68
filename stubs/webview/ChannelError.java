// Stand-in for the webview plugin's pigeon bridge (served by no registry here).
package webview;

/** An error from a pigeon channel: code, message and details. */
public final class ChannelError extends RuntimeException {
    public final String code;
    public final String details;

    public ChannelError(String code, String message, String details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
