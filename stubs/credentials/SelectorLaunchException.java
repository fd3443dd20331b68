// Stand-in for the credential manager and its Play services provider (served by no registry here).
package credentials;

/** The account selector could not be shown. */
public final class SelectorLaunchException extends CredentialException {
    public SelectorLaunchException(String message) {
        super(message);
    }
}
