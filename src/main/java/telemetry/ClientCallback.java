/*
 * Remote call that logs one TelemetryData record. Given a connected TelemetryService, it casts the
 * service interface to TelemetryServiceProxy, sends the record through log, and completes the task
 * with a null result once log returns. A RemoteException from log propagates before the result is
 * set.
 */
package telemetry;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.tasks.TaskCompletionSource;

import android.os.RemoteException;

public final class ClientCallback implements RemoteCall {
    public final TelemetryData record;

    public ClientCallback(TelemetryData record) {
        this.record = record;
    }

    @Override
    public final void accept(Object client, Object completion) throws RemoteException {
        TelemetryService serviceClient = (TelemetryService) client;
        TaskCompletionSource taskCompletion = (TaskCompletionSource) completion;
        ((TelemetryServiceProxy) serviceClient.getService()).log(record);
        taskCompletion.setResult(null);
    }
}
