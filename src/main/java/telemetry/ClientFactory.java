package telemetry;

import remote.ConnectedListener;
import remote.FailureListener;

import api.ServiceApi;

import client.ClientConfig;
import client.TelemetryOptions;

import android.content.Context;
import android.os.Looper;

final class ClientFactory extends ServiceApi.ClientBuilder {
    ClientFactory() {
    }

    @Override
    public final ServiceApi.Client buildClient(Context context, Looper looper, ClientConfig config, Object options, ConnectedListener connectedListener, FailureListener failureListener) {
        // Options must be a TelemetryOptions, otherwise the cast throws while the client is being
        // built.
        return new TelemetryService(context, looper, config, (TelemetryOptions) options, connectedListener, failureListener);
    }
}
