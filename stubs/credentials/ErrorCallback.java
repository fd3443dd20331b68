// Stand-in for the credential manager and its Play services provider (served by no registry here).
package credentials;

/** The caller's callback for a failed credential request. */
public interface ErrorCallback {
    void onError(CredentialException e);
}
