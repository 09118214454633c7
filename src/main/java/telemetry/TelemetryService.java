package telemetry;

import remote.ConnectedListener;
import remote.FailureListener;

import client.ClientConfig;
import client.ServiceClient;
import client.TelemetryOptions;

import common.ApiFeature;

import features.FeatureSets;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryService extends ServiceClient {
    private final TelemetryOptions extras;

    public TelemetryService(Context context, Looper looper, ClientConfig config, TelemetryOptions options, ConnectedListener connectedListener, FailureListener failureListener) {
        // The int passed to the superclass is forwarded unchanged; the connected and failure
        // listeners receive connection outcomes.
        super(context, looper, 270, config, connectedListener, failureListener);
        this.extras = options;
    }

    @Override
    protected final Bundle getServiceRequestExtras() {
        // Extras are read at each service request, so options must be non-null or this throws.
        return this.extras.toBundle();
    }

    @Override
    protected final String getServiceDescriptor() {
        // This descriptor must match the string used in createServiceInterface for local interface
        // lookup.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean usesDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        TelemetryServiceProxy telemetryServiceProxy;
        // A null binder yields a null interface rather than a proxy.
        if (iBinder == null) {
            telemetryServiceProxy = null;
        } else {
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // A local implementation in the same process is used directly; otherwise calls go
            // through a binder proxy.
            if (queryLocalInterface instanceof TelemetryServiceProxy) {
                telemetryServiceProxy = (TelemetryServiceProxy) queryLocalInterface;
            } else {
                telemetryServiceProxy = new TelemetryServiceProxy(iBinder);
            }
        }
        return telemetryServiceProxy;
    }

    @Override
    public final ApiFeature[] getApiFeatures() {
        return FeatureSets.apiFeatures;
    }
}
