// Stand-in for the OS's VPN and its TUN interface: a Robolectric shadow of VpnService.Builder
// (robolectric.properties names it). Under Robolectric the real Builder cannot parse addresses,
// has no package service and never establishes; this one records what it is given.
package host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder made last, as the tunnel that the OS would set up. */
    public static ShadowVpnBuilder last;

    /** Set to have the OS refuse the next tunnels, as when another VPN holds the device. */
    public static boolean refusing;

    @RealObject
    private VpnService.Builder realBuilder;

    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();

    @Implementation
    protected void __constructor__(VpnService service) {
        last = this;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    /** Refuses a package that is not installed, as Android does. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        disallowedApps.add(packageName);
        return realBuilder;
    }

    /** Null while VPN consent is still to be given or the OS refuses; otherwise an open descriptor for the TUN interface. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (refusing || VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
