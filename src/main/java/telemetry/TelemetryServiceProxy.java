/*
 * Binder client that sends telemetry records to the Play services client telemetry interface as
 * one-way transactions, so log returns without waiting for a reply.
 */
package telemetry;

import com.google.android.gms.common.internal.TelemetryData;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class TelemetryServiceProxy implements IInterface {
    private final IBinder remote;

    TelemetryServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    public final void log(TelemetryData record) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // The 1 marks a non-null parcelable ahead of the record's fields, as AIDL stubs write
            // it.
            data.writeInt(1);
            record.writeToParcel(data, 0);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The parcel goes back to the pool even when writing or the transaction throws.
            data.recycle();
        }
    }
}
