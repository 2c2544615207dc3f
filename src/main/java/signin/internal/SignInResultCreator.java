/*
 * Reads a SignInResult from a parcel by looping over field headers until the end position given by
 * the object header, dispatching on each field id.
 */
package signin.internal;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResultCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {

        int end = SafeParcelReader.validateObjectHeader(parcel);

        int versionCode;
        Intent intent;

        // These defaults stand for fields the parcel lacks. For example, a parcel with only field
        // 2 set to 5 yields version 0, result code 5 and a null intent, and its getStatus then
        // returns Status.D.
        versionCode = 0;
        intent = null;
        int resultCode = 0;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    resultCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 3:
                    intent = (Intent) SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped rather than rejected.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }

        }
        SafeParcelReader.ensureAtEnd(parcel, end);

        return new SignInResult(versionCode, resultCode, intent);
    }

    public final Object[] newArray(int size) {
        return new SignInResult[size];
    }
}
