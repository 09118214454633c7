package telemetry;

import api.ServiceApi;
import api.ServiceApiClient;

import client.TelemetryLogger;
import client.TelemetryOptions;
import client.TelemetryRecord;

import com.google.android.gms.common.api.internal.TaskApiCall;

import features.FeatureSets;

import tasks.ResultTask;

import android.content.Context;

public final class TelemetryClient extends ServiceApiClient implements TelemetryLogger {
    public static final int apiVersion;
    private static final ServiceApi.ClientKey clientKey;
    private static final ServiceApi.ClientBuilder clientFactory;
    private static final ServiceApi telemetryApi;

    static {
        apiVersion = 0;
        clientKey = new ServiceApi.ClientKey();
        clientFactory = new ClientFactory();
        // The builder and key are created before this line because static initializers run in
        // order and the API needs both.
        telemetryApi = new ServiceApi("ClientTelemetry.API", clientFactory, clientKey);
    }

    public TelemetryClient(Context context, TelemetryOptions options) {
        super(context, telemetryApi, options, ServiceApiClient.Settings.DEFAULT);
    }

    @Override
    public final ResultTask log(TelemetryRecord record) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(FeatureSets.callFeatures);
        // Missing features are not auto-resolved, so a service lacking callFeatures fails the call
        // instead of prompting an update.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new ClientCallback(record));
        // The returned task completes when ClientCallback sets its result or the call fails.
        return execute(builder.build());
    }
}
