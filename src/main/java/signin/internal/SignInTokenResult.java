/*
 * Pairs a list of scopes with an auth code and reports success by whether the code is present.
 * writeToParcel puts the list in field 1 and the code in field 2, the ids that
 * SignInTokenResultCreator reads.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class SignInTokenResult extends safeparcel.AbstractSafeParcelable implements com.google.android.gms.common.api.Result {

    public static final Parcelable.Creator<SignInTokenResult> CREATOR = new SignInTokenResultCreator();

    private final List scopes;
    private final String authCode;

    public SignInTokenResult(List list, String authCode) {
        this.scopes = list;
        this.authCode = authCode;
    }

    public final Status getStatus() {
        // A non-null authCode gives Status.f whatever the scope list holds, and a null authCode
        // gives Status.D.
        if (authCode != null) {
            return Status.f;
        }

        return Status.D;
    }

    public final void writeToParcel(Parcel out, int flags) {
        List scopes = this.scopes;
        int start = safeparcel.SafeParcelWriter.beginObjectHeader(out);
        safeparcel.SafeParcelWriter.H(out, 1, scopes, false);
        safeparcel.SafeParcelWriter.writeString(out, 2, authCode, false);
        safeparcel.SafeParcelWriter.finishObjectHeader(out, start);
    }
}
