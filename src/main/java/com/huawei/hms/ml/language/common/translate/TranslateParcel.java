/*
 * Carries a single translated result string across an Android Parcel. It is written under field id
 * 2 inside an object header and read back by that id in the Parcel constructor that CREATOR calls.
 */
package com.huawei.hms.ml.language.common.translate;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.AbstractSafeParcelable;
import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

public class TranslateParcel extends AbstractSafeParcelable {
    /**
     * This field is not final, so the result can be reassigned after construction.
     */
    public String result;

    public TranslateParcel(String result) {
        this.result = result;
    }

    protected TranslateParcel(Parcel parcel) {
        ParcelReader reader = new ParcelReader(parcel);
        // This must use field id 2, the same id writeToParcel writes, and null is passed as the
        // fallback.
        this.result = reader.createString(2, null);
        reader.finish();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelWriter writer = new ParcelWriter(parcel);
        int offset = writer.beginObjectHeader();
        writer.writeString(2, result, false);
        writer.finishObjectHeader(offset);
    }

    public static final Parcelable.Creator<TranslateParcel> CREATOR = new Parcelable.Creator<TranslateParcel>() {
        @Override
        public TranslateParcel createFromParcel(Parcel source) {
            return new TranslateParcel(source);
        }

        @Override
        public TranslateParcel[] newArray(int size) {
            return new TranslateParcel[size];
        }
    };
}
