/*
 * Client for the ISignInService descriptor. signIn takes a parcel from zaa(), adds the request and
 * then the callbacks through zac helpers, and passes the parcel to zac with code 12.
 */
package signin.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.base.zaa;
import com.google.android.gms.internal.base.zac;

public final class SignInServiceProxy extends zaa implements IInterface {

    SignInServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.signin.internal.ISignInService");
    }

    public final void signIn(SignInResponse request, SignInCallbacks callbacks) throws RemoteException {
        Parcel data = zaa();
        zac.zac(data, request);
        zac.zad(data, callbacks);
        zac(12, data);
    }
}
