/*
 * Entry point for logging TelemetryData through Google Play services. The static block builds one
 * Api from a fresh ClientKey and a ClientFactory, and every instance shares it. log wraps the
 * record in a ClientCallback, packs it into a TaskApiCall and submits it as a best-effort write,
 * returning that call's Task.
 */
package telemetry;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.common.api.internal.TaskApiCall;

import features.FeatureSets;

import com.google.android.gms.tasks.Task;

import android.content.Context;

public final class TelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    public static final int apiVersion;
    private static final Api.ClientKey clientKey;
    private static final Api.AbstractClientBuilder clientFactory;
    private static final Api telemetryApi;

    static {
        apiVersion = 0;
        clientKey = new Api.ClientKey();
        clientFactory = new ClientFactory();
        telemetryApi = new Api("ClientTelemetry.API", clientFactory, clientKey);
    }

    public TelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, telemetryApi, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task log(TelemetryData record) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        // Declares callFeatures as required and turns off automatic resolution of any missing
        // features.
        builder.setFeatures(FeatureSets.callFeatures);
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new ClientCallback(record));
        return doBestEffortWrite(builder.build());
    }
}
