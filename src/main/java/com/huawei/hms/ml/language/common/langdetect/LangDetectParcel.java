/*
 * Pairs a language code with a float prob and moves them across an Android Parcel. It extends
 * AbstractSafeParcelable, so only writeToParcel and the CREATOR-driven constructor are written
 * here. Both use id 2 for the code and id 3 for prob.
 */
package com.huawei.hms.ml.language.common.langdetect;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.AbstractSafeParcelable;
import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

public class LangDetectParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<LangDetectParcel> CREATOR =
        new Parcelable.Creator<LangDetectParcel>() {
            public LangDetectParcel[] newArray(int size) {
                return new LangDetectParcel[size];
            }

            public LangDetectParcel createFromParcel(Parcel in) {
                return new LangDetectParcel(in);
            }
        };

    /**
     * Public and not final, so callers may change either field after construction or after
     * unparceling.
     */
    public String languageCode;

    public float prob;

    public LangDetectParcel(String languageCode, float prob) {
        this.languageCode = languageCode;
        this.prob = prob;
    }

    protected LangDetectParcel(Parcel in) {

        ParcelReader reader = new ParcelReader(in);
        this.languageCode = reader.createString(LANGUAGE_CODE, null);
        // If the field is absent, 0.0f is the fallback handed to the reader; null plays the same
        // role for languageCode.
        this.prob = reader.readFloat(PROB, 0.0f);
        reader.finish();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        ParcelWriter writer = new ParcelWriter(dest);
        int header = writer.beginObjectHeader();
        writer.writeString(LANGUAGE_CODE, this.languageCode, false);
        writer.writeFloat(PROB, this.prob);
        writer.finishObjectHeader(header);
    }

    /**
     * Id numbers shared by writeToParcel and the Parcel constructor.
     */
    private static final int LANGUAGE_CODE = 2;

    private static final int PROB = 3;
}
