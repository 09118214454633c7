/*
 * GmsClient that connects to the client telemetry service in Google Play services. It supplies the
 * start action and interface descriptor used to bind, request extras taken from its
 * TelemetryLoggingOptions, a minimum Play services version and the API features. Once bound,
 * createServiceInterface turns the binder into the TelemetryServiceProxy that ClientCallback casts
 * to.
 */
package telemetry;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import com.google.android.gms.common.Feature;

import features.FeatureSets;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

public final class TelemetryService extends GmsClient {
    /**
     * Options given at construction, read only when building the service request extras.
     */
    private final TelemetryLoggingOptions extras;

    public TelemetryService(Context context, Looper looper, ClientSettings config, TelemetryLoggingOptions options, ConnectionCallbacks connectedListener, OnConnectionFailedListener failureListener) {
        super(context, looper, 270, config, connectedListener, failureListener);
        this.extras = options;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // These extras are attached to the get-service request; options must be non-null, since
        // zaa is called on it directly.
        return this.extras.zaa();
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        TelemetryServiceProxy telemetryServiceProxy;
        // A null binder yields a null interface.
        if (iBinder == null) {
            telemetryServiceProxy = null;
        } else {
            // The descriptor matches getServiceDescriptor. A same-process binder returns its local
            // TelemetryServiceProxy; any other binder is wrapped in a new proxy.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (queryLocalInterface instanceof TelemetryServiceProxy) {
                telemetryServiceProxy = (TelemetryServiceProxy) queryLocalInterface;
            } else {
                telemetryServiceProxy = new TelemetryServiceProxy(iBinder);
            }
        }
        return telemetryServiceProxy;
    }

    @Override
    public final Feature[] getApiFeatures() {
        return FeatureSets.apiFeatures;
    }
}
