// Stand-in for the credential manager and its Play services provider (served by no registry here).
package credentials;

/** A credential request that failed. */
public class CredentialException extends Exception {
    public CredentialException(String message) {
        super(message);
    }
}
