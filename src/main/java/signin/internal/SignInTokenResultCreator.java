/*
 * Rebuilds a SignInTokenResult from a parcel, reading field 1 into the scope list and field 2 into
 * the auth code. Other ids are skipped until the object's end.
 */
package signin.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class SignInTokenResultCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // If field 1 is missing, the scope list stays null rather than becoming empty.
        ArrayList arrayList = null;
        // If field 2 never appears, the code stays null, so the result's getStatus returns
        // Status.D.
        String string = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    arrayList = SafeParcelReader.s(parcel, header);
                    break;
                case 2:
                    string = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);

        return new SignInTokenResult(arrayList, string);
    }

    public final Object[] newArray(int size) {
        return new SignInTokenResult[size];
    }
}
