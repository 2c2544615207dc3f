/*
 * Holds a result code and an optional Intent as a Result whose status depends on the code alone.
 * writeToParcel stores version, result code and intent as fields 1 to 3, which matches
 * SignInResultCreator.
 */
package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

public final class SignInResult extends safeparcel.AbstractSafeParcelable implements com.google.android.gms.common.api.Result {

    public static final Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();

    final int versionCode;
    private int resultCode;
    private Intent intent;

    SignInResult(int versionCode, int resultCode, Intent intent) {
        this.versionCode = versionCode;
        this.resultCode = resultCode;
        this.intent = intent;
    }

    public final Status getStatus() {
        // Only a result code of 0 selects Status.f. Any other value, such as 1 or -1, selects
        // Status.D, and the intent is never consulted.
        if (resultCode == 0) {
            return Status.f;
        }

        return Status.D;
    }

    public final void writeToParcel(Parcel out, int flags) {
        int versionCode = this.versionCode;
        int start = safeparcel.SafeParcelWriter.beginObjectHeader(out);
        safeparcel.SafeParcelWriter.writeInt(out, 1, versionCode);
        safeparcel.SafeParcelWriter.writeInt(out, 2, resultCode);
        safeparcel.SafeParcelWriter.writeParcelable(out, 3, intent, flags, false);
        safeparcel.SafeParcelWriter.finishObjectHeader(out, start);
    }
}
