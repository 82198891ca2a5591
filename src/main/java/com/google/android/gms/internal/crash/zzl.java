/*
 * Rebuilds a zzk from a parcel in the SafeParcelable layout: it walks field headers up to the
 * object's end and then hands the two strings to the zzk constructor, field 2 first.
 */
package com.google.android.gms.internal.crash;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Creator of {@link zzk}: reads the string fields 2 and 3 back; other fields are skipped.
 */
public final class zzl implements Parcelable.Creator<zzk> {

    @Override
    public final zzk createFromParcel(Parcel parcel) {
        // The returned end position bounds the loop, so data placed after this object in the
        // parcel is never read.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        String zzak = null;
        String zzal = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            // Fields may arrive in any order; a repeated id overwrites the earlier value, and an
            // absent field leaves its string null.
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    zzak = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    zzal = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new zzk(zzak, zzal);
    }

    @Override
    public final zzk[] newArray(int size) {
        return new zzk[size];
    }
}
