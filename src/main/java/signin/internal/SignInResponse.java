/*
 * Wraps a version code and an accountRequest value as the request that SignInServiceProxy.signIn
 * sends. writeToParcel stores them as fields 1 and 2, the ids that SignInResponseCreator reads
 * back.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.q0_2;

public final class SignInResponse extends safeparcel.AbstractSafeParcelable {

    public static final Parcelable.Creator<SignInResponse> CREATOR = new SignInResponseCreator();

    final int versionCode;
    /**
     * This field is package-private and has no getter, so only code in signin.internal reads it.
     */
    final q0_2 accountRequest;

    SignInResponse(int versionCode, q0_2 accountRequest) {
        this.versionCode = versionCode;
        this.accountRequest = accountRequest;
    }

    public final void writeToParcel(Parcel out, int flags) {
        int start = safeparcel.SafeParcelWriter.beginObjectHeader(out);
        safeparcel.SafeParcelWriter.writeInt(out, 1, this.versionCode);
        safeparcel.SafeParcelWriter.writeParcelable(out, 2, accountRequest, flags, false);
        safeparcel.SafeParcelWriter.finishObjectHeader(out, start);
    }
}
