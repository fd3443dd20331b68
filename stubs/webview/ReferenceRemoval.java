// Stand-in for the webview plugin's pigeon bridge (served by no registry here).
package webview;

/** The identifier whose Dart strong reference is removed. */
public final class ReferenceRemoval {
    public final long identifier;

    public ReferenceRemoval(long identifier) {
        this.identifier = identifier;
    }
}
