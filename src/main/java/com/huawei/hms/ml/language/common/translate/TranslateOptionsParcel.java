/*
 * Carries a source language, a target language and an extra Bundle of options across an Android
 * Parcel. The two strings and the Bundle are written under field ids 2, 3 and 4 between
 * beginObjectHeader and finishObjectHeader. The Parcel constructor, reached through CREATOR, reads
 * each id back in turn.
 */
package com.huawei.hms.ml.language.common.translate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

public class TranslateOptionsParcel implements Parcelable {
    public final String sourceLanguage;
    public final String targetLanguage;
    public final Bundle bundle;

    public TranslateOptionsParcel(String source, String target, Bundle bundle) {
        sourceLanguage = source;
        targetLanguage = target;
        this.bundle = bundle;
    }

    protected TranslateOptionsParcel(Parcel parcel) {
        ParcelReader reader = new ParcelReader(parcel);
        sourceLanguage = reader.createString(2, null);
        targetLanguage = reader.createString(3, null);
        // The Bundle is read from field 4, the same id writeToParcel uses for it, and null is the
        // fallback passed in.
        bundle = reader.readBundle(4, null);
        reader.finish();
    }

    @Override
    public void writeToParcel(Parcel writeParcel, int i) {
        ParcelWriter writer = new ParcelWriter(writeParcel);
        // The header offset taken here must be passed to finishObjectHeader after the last field
        // is written.
        int offset = writer.beginObjectHeader();
        writer.writeString(2, sourceLanguage, false);
        writer.writeString(3, targetLanguage, false);
        writer.writeBundle(4, bundle, true);
        writer.finishObjectHeader(offset);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild instances from a Parcel, and it delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<TranslateOptionsParcel> CREATOR = new Creator<TranslateOptionsParcel>() {
        @Override
        public TranslateOptionsParcel createFromParcel(Parcel source) {
            return new TranslateOptionsParcel(source);
        }

        @Override
        public TranslateOptionsParcel[] newArray(int size) {
            return new TranslateOptionsParcel[size];
        }
    };
}
