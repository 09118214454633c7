package telemetry;

import client.BaseServiceClient;
import client.TelemetryRecord;

import remote.ServiceCall;

import tasks.TaskCompletion;

public final class ClientCallback implements ServiceCall {
    public final TelemetryRecord record;

    public ClientCallback(TelemetryRecord record) {
        this.record = record;
    }

    @Override
    public final void accept(Object client, Object completion) {
        TelemetryRecord record = this.record;
        // The client is cast through TelemetryService; any other client type passed here fails
        // with a ClassCastException before the record is sent.
        BaseServiceClient serviceClient = (TelemetryService) client;
        TaskCompletion taskCompletion = (TaskCompletion) completion;
        int version = TelemetryClient.apiVersion;
        ((TelemetryServiceProxy) serviceClient.getService()).log(record);
        // The task completes with a null result only after log returns without throwing.
        taskCompletion.setResult(null);
    }
}
