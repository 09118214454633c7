/*
 * Builds the client for the telemetry Api: each buildClient call returns a new TelemetryService
 * for the given context, looper and settings, passing the connection and failure listeners through
 * unchanged.
 */
package telemetry;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.common.api.Api;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import android.content.Context;
import android.os.Looper;

final class ClientFactory extends Api.AbstractClientBuilder {
    /**
     * Package-private, so only code in this package, such as TelemetryClient's static setup,
     * creates it.
     */
    ClientFactory() {
    }

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings config, Object options, ConnectionCallbacks connectedListener, OnConnectionFailedListener failureListener) {
        // Options must be a TelemetryLoggingOptions, otherwise the cast throws while the client is
        // being built.
        return new TelemetryService(context, looper, config, (TelemetryLoggingOptions) options, connectedListener, failureListener);
    }
}
