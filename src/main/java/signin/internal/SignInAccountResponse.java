/*
 * Carries the reply to an account sign-in: a ConnectionResult and a resolveAccountResponse value,
 * tagged with a version code. writeToParcel stores them as safe-parcel fields 1, 2 and 3, and
 * SignInAccountResponseCreator reads those same ids back through the package-private constructor,
 * so both sides must keep the same field numbers.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s0_2;

import bytes.ConnectionResult;

public final class SignInAccountResponse extends safeparcel.AbstractSafeParcelable {

    public static final Parcelable.Creator<SignInAccountResponse> CREATOR = new SignInAccountResponseCreator();

    final int versionCode;
    private final ConnectionResult connectionResult;
    private final s0_2 resolveAccountResponse;

    SignInAccountResponse(int versionCode, ConnectionResult connectionResult, s0_2 resolveAccountResponse) {
        this.versionCode = versionCode;
        this.connectionResult = connectionResult;
        this.resolveAccountResponse = resolveAccountResponse;
    }

    public final ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    public final s0_2 getResolveAccountResponse() {
        return resolveAccountResponse;
    }

    public final void writeToParcel(Parcel out, int flags) {
        // The position returned here is handed to finishObjectHeader, which closes the object that
        // begins at it once every field has been written.
        int start = safeparcel.SafeParcelWriter.beginObjectHeader(out);
        safeparcel.SafeParcelWriter.writeInt(out, 1, versionCode);
        safeparcel.SafeParcelWriter.writeParcelable(out, 2, connectionResult, flags, false);
        safeparcel.SafeParcelWriter.writeParcelable(out, 3, resolveAccountResponse, flags, false);
        safeparcel.SafeParcelWriter.finishObjectHeader(out, start);
    }
}
