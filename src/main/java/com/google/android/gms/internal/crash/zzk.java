/*
 * Parcelable holding two strings. writeToParcel writes them with SafeParcelWriter under field ids
 * 2 and 3 inside an object header, and id 1000 is reserved. The annotations tie the constructor
 * parameters to the same ids so that the zzl creator can rebuild the object.
 */
package com.google.android.gms.internal.crash;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;

@SafeParcelable.Class(creator = "zzl")
@SafeParcelable.Reserved({1000})
public final class zzk extends AbstractSafeParcelable {

    // Parcelable requires this static CREATOR field; the annotation names zzl as its class.
    public static final Parcelable.Creator<zzk> CREATOR = new zzl();

    @SafeParcelable.Field(id = 2)
    private String zzak;

    @SafeParcelable.Field(id = 3)
    private String zzal;

    @SafeParcelable.Constructor
    public zzk(
            @SafeParcelable.Param(id = 2)
                    String zzak,

            @SafeParcelable.Param(id = 3)
                    String zzal
    ) {

        this.zzak = zzak;
        this.zzal = zzal;

    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned position must be passed to finishObjectHeader so the header's size can be
        // filled in once all fields are written.
        int headerStartPosition = SafeParcelWriter.beginObjectHeader(dest);
        // With false, a null string is left out of the parcel instead of being written as null.
        SafeParcelWriter.writeString(dest, 2, this.zzak, false);
        SafeParcelWriter.writeString(dest, 3, this.zzal, false);
        SafeParcelWriter.finishObjectHeader(dest, headerStartPosition);
    }
}
