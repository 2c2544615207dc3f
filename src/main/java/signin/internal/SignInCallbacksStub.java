/*
 * Receives incoming calls on the ISignInCallbacks interface and forwards the account reply to
 * onAccountResponse, which a concrete subclass supplies. zaa switches on the transaction code and
 * reads that code's parcelable arguments from data in a fixed order. For a listed code it then
 * writes an exception-free header to reply and returns true. Unlisted codes return false and leave
 * reply untouched.
 */
package signin.internal;

import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.base.zab;
import com.google.android.gms.internal.base.zac;

import bytes.ConnectionResult;

public abstract class SignInCallbacksStub extends zab implements SignInCallbacks {

    public SignInCallbacksStub() {
        // The descriptor string passed up names the interface, and both ends of the binder must
        // use the same name.
        super("com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    // Reads every known transaction; only code 8 is passed on to the callbacks.
    protected final boolean zaa(int code, Parcel data, Parcel reply, int flags) {

        switch (code) {

            case 3:
                // Arguments are read in the order the sender wrote them, so for code 3 the
                // ConnectionResult must come before the SignInResult.
                ConnectionResult connectionResult = (ConnectionResult) zac.zaa(data, ConnectionResult.CREATOR);
                SignInResult signInResult = (SignInResult) zac.zaa(data, SignInResult.CREATOR);
                zac.zab(data);
                break;

            case 4:
                Status status = (Status) zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;

            case 6:
                status = (Status) zac.zaa(data, Status.CREATOR);
                zac.zab(data);
                break;

            case 7:
                status = (Status) zac.zaa(data, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) zac.zaa(data, GoogleSignInAccount.CREATOR);
                zac.zab(data);
                break;

            case 8:
                SignInAccountResponse signInAccountResponse = (SignInAccountResponse) zac.zaa(data, SignInAccountResponse.CREATOR);
                zac.zab(data);
                // The callback runs only after the response has been fully read from data. If
                // onAccountResponse throws, the method exits before writeNoException.
                onAccountResponse(signInAccountResponse);
                break;

            case 9:
                SignInTokenResult tokenResult = (SignInTokenResult) zac.zaa(data, SignInTokenResult.CREATOR);
                zac.zab(data);

                break;

            default:
                return false;
        }

        reply.writeNoException();

        return true;
    }
}
