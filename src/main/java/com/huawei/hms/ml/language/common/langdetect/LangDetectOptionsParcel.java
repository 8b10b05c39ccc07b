/*
 * Carries a float threshold and a Bundle across an Android Parcel. writeToParcel stores the
 * threshold under id 2 and the Bundle under id 3 inside an object header. The Parcel constructor,
 * invoked through CREATOR, reads them by the same ids, with 0.0f and null as fallbacks, and then
 * calls finish on the reader. Both fields are final, so an instance does not change after
 * construction.
 */
package com.huawei.hms.ml.language.common.langdetect;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

public class LangDetectOptionsParcel implements Parcelable {
    public static final Parcelable.Creator<LangDetectOptionsParcel> CREATOR =
        new Parcelable.Creator<LangDetectOptionsParcel>() {
            public LangDetectOptionsParcel[] newArray(int size) {
                return new LangDetectOptionsParcel[size];
            }

            public LangDetectOptionsParcel createFromParcel(Parcel in) {
                return new LangDetectOptionsParcel(in);
            }
        };

    private final float threshold;

    private final Bundle bundle;

    public LangDetectOptionsParcel(float threshold, Bundle bundle) {
        this.threshold = threshold;
        this.bundle = bundle;
    }

    protected LangDetectOptionsParcel(Parcel in) {
        ParcelReader reader = new ParcelReader(in);
        this.threshold = reader.readFloat(DETECT_THRESHOLD, 0.0f);
        // The Bundle sits under the id named CROP_RECT, which is 3; the constant's name does not
        // change which field it selects.
        this.bundle = reader.readBundle(CROP_RECT, null);
        // Called only after both fields are read, so it closes reading for this object.
        reader.finish();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWriter writer = new ParcelWriter(dest);
        // Fields are written between beginObjectHeader and finishObjectHeader, in the same id
        // order the constructor reads them.
        int header = writer.beginObjectHeader();
        writer.writeFloat(DETECT_THRESHOLD, this.threshold);
        writer.writeBundle(CROP_RECT, this.bundle, true);
        writer.finishObjectHeader(header);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public float getThreshold() {
        return this.threshold;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    /**
     * Ids must match between writeToParcel and the Parcel constructor.
     */
    private static final int DETECT_THRESHOLD = 2;

    private static final int CROP_RECT = 3;
}
