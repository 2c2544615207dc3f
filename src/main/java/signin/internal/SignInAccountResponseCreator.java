/*
 * Rebuilds a SignInAccountResponse from a parcel by walking its tagged fields up to the object's
 * end position. Field 1 is read as the version code, field 2 as a ConnectionResult and field 3 as
 * the resolve-account value.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.s0_2;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import bytes.ConnectionResult;

public final class SignInAccountResponseCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {

        int end = SafeParcelReader.validateObjectHeader(parcel);
        ConnectionResult connectionResult = null;
        s0_2 resolveAccountResponse = null;
        // Fields missing from the parcel keep these defaults, version 0 and null for both objects,
        // so a parcel holding only field 1 yields a response whose getters both return null.
        int versionCode = 0;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    connectionResult = (ConnectionResult) SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    break;
                case 3:
                    resolveAccountResponse = (s0_2) SafeParcelReader.createParcelable(parcel, header, s0_2.CREATOR);
                    break;
                default:
                    // Ids other than 1 to 3 are skipped, not rejected, so a parcel that also
                    // carries a field 4 can still be read here.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);

        return new SignInAccountResponse(versionCode, connectionResult, resolveAccountResponse);
    }

    public final Object[] newArray(int size) {
        return new SignInAccountResponse[size];
    }
}
