// Stand-in for the credential manager and its Play services provider (served by no registry here).
package androidx.credentials.playservices;

import credentials.CompletionRelay;
import credentials.ResultRelay;

/** The provider's task listeners: each hands the value on to its relay. */
public final class CredentialProviderPlayServicesImpl {
    private CredentialProviderPlayServicesImpl() {
    }

    public static void relayResult(ResultRelay relay, Object value) {
        relay.relay(value);
    }

    public static void relayCompletion(CompletionRelay relay, Object value) {
        relay.complete(value);
    }
}
