/*
 * Exercises the telemetry client built by ClientFactory: its descriptor, its start action and
 * request extras, how createServiceInterface turns a binder into an interface, and how the proxy
 * sends a log record. Binders here run in-process, so onTransact sees exactly the parcel and flags
 * that the proxy passes.
 */
package telemetry;

import static org.junit.Assert.*;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryServiceTest {
    private static final String DESCRIPTOR = "com.google.android.gms.common.internal.service.IClientTelemetryService";

    private TelemetryService service() {
        ConnectionCallbacks callbacks = new ConnectionCallbacks() {
            public void onConnected(Bundle b) {}
            public void onConnectionSuspended(int i) {}
        };
        // The api is set to islands and every callback is a no-op; the cast holds only if the
        // factory returns a TelemetryService.
        return (TelemetryService) new ClientFactory().buildClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(),
                ClientSettings.createDefault(RuntimeEnvironment.getApplication()),
                TelemetryLoggingOptions.builder().setApi("islands").build(), callbacks, result -> {});
    }

    @Test
    public void serviceNamesItselfAndSendsOptions() {
        TelemetryService service = service();
        assertEquals(DESCRIPTOR, service.getServiceDescriptor());
        assertEquals("com.google.android.gms.common.telemetry.service.START", service.getStartServiceAction());
        assertEquals("islands", service.getGetServiceRequestExtraArgs().getString("api"));
    }

    @Test
    public void createsProxyForBinder() {
        TelemetryService service = service();
        // A null binder gives null rather than a proxy.
        assertNull(service.createServiceInterface(null));
        Binder remote = new Binder();
        // A binder with no local interface is wrapped, and the wrapper hands back that same
        // binder.
        assertSame(remote, service.createServiceInterface(remote).asBinder());
        Binder local = new Binder();
        TelemetryServiceProxy proxy = new TelemetryServiceProxy(local);
        local.attachInterface(proxy, DESCRIPTOR);
        // Once an interface is attached under the descriptor, the binder's own local object comes
        // back instead of a new proxy.
        assertSame(proxy, service.createServiceInterface(local));
    }

    @Test
    public void proxyLogWritesRecordInOneWayCall() throws Exception {
        // One-element arrays let the anonymous Binder pass values out, since it can only capture
        // effectively final locals.
        final TelemetryData[] sent = new TelemetryData[1];
        final int[] flags = new int[1];
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int f) {
                data.enforceInterface(DESCRIPTOR);
                // The proxy writes 1 ahead of a present record, then the record itself.
                if (code == IBinder.FIRST_CALL_TRANSACTION && data.readInt() == 1)
                    sent[0] = TelemetryData.CREATOR.createFromParcel(data);
                flags[0] = f;
                return true;
            }
        };
        new TelemetryServiceProxy(binder).log(new TelemetryData(42, null));
        assertEquals(42, sent[0].zaa());
        // The call must be one-way, so the caller never waits for a reply.
        assertEquals(IBinder.FLAG_ONEWAY, flags[0]);
    }
}
