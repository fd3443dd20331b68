// Stand-in for the androidx datastore (served by no registry here).
package preferences;

/** The name of a preference. */
public final class PreferenceKey {
    public final String name;

    public PreferenceKey(String name) {
        this.name = name;
    }
}
