/*
 * Rebuilds a SignInResponse by scanning tagged fields up to the object's end. Id 1 fills the
 * version code, id 2 fills the accountRequest, and any other id is skipped.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.q0_2;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class SignInResponseCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        // If a field is absent from the parcel, the result keeps version 0 and a null
        // accountRequest.
        q0_2 accountRequest = null;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {

                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    accountRequest = (q0_2) SafeParcelReader.createParcelable(parcel, header, q0_2.CREATOR);
                    break;
                default:
                    // Because default is the last case it needs no break, and the loop goes on to
                    // read the next header.
                    SafeParcelReader.skipUnknownField(parcel, header);

            }
        }

        SafeParcelReader.ensureAtEnd(parcel, end);

        return new SignInResponse(versionCode, accountRequest);
    }

    public final Object[] newArray(int size) {
        return new SignInResponse[size];
    }
}
