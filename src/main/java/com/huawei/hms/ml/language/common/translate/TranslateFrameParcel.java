/*
 * Carries the text to translate, plus a model path and a model name, across an Android Parcel.
 * writeToParcel writes the three strings under field ids 2, 3 and 4 inside an object header. The
 * Parcel constructor, reached through CREATOR, reads them back by the same ids.
 */
package com.huawei.hms.ml.language.common.translate;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

public class TranslateFrameParcel implements Parcelable {
    public final String sourceText;
    public final String modelPath;
    public final String modelName;

    public TranslateFrameParcel(String text, String path, String modelName) {
        sourceText = text;
        modelPath = path;
        this.modelName = modelName;
    }

    protected TranslateFrameParcel(Parcel parcel) {
        ParcelReader reader = new ParcelReader(parcel);
        // Each id must match the one writeToParcel uses for the same field, and null is passed as
        // the fallback value for each string.
        this.sourceText = reader.createString(2, null);
        this.modelPath = reader.createString(3, null);
        this.modelName = reader.createString(4, null);
        reader.finish();
    }

    @Override
    public void writeToParcel(Parcel writeParcel, int i) {
        ParcelWriter writer = new ParcelWriter(writeParcel);
        // The offset returned here is handed to finishObjectHeader, so every field write must sit
        // between these two calls.
        int offset = writer.beginObjectHeader();
        writer.writeString(2, sourceText, false);
        writer.writeString(3, modelPath, false);
        writer.writeString(4, modelName, false);
        writer.finishObjectHeader(offset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TranslateFrameParcel> CREATOR = new Creator<TranslateFrameParcel>() {
        @Override
        public TranslateFrameParcel createFromParcel(Parcel source) {
            return new TranslateFrameParcel(source);
        }

        @Override
        public TranslateFrameParcel[] newArray(int size) {
            return new TranslateFrameParcel[size];
        }
    };
}
