/*
 * Carries a source text and an integer count across an Android Parcel so the pair can pass between
 * processes. writeToParcel writes both fields inside an object header under numeric ids 2 and 3.
 * The Parcel constructor, reached through CREATOR, reads them back by the same ids. Both sides
 * must keep those ids in step.
 */
package com.huawei.hms.ml.language.common.langdetect;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hms.base.common.ParcelReader;
import com.huawei.hms.base.common.ParcelWriter;

public class LangDetectFrameParcel implements Parcelable {
    public static final Parcelable.Creator<LangDetectFrameParcel> CREATOR =
        new Parcelable.Creator<LangDetectFrameParcel>() {
            public LangDetectFrameParcel[] newArray(int size) {
                return new LangDetectFrameParcel[size];
            }

            public LangDetectFrameParcel createFromParcel(Parcel in) {
                return new LangDetectFrameParcel(in);
            }
        };

    private final String sourceText;

    private final int count;

    public LangDetectFrameParcel(String sourceText, int count) {
        this.sourceText = sourceText;
        this.count = count;
    }

    protected LangDetectFrameParcel(Parcel in) {
        ParcelReader reader = new ParcelReader(in);
        // null here and -1 for count are the fallback values handed to the reader along with each
        // field id.
        this.sourceText = reader.createString(SOURCE_TEXT, null);
        this.count = reader.readInt(SOURCE_TYPE, -1);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelWriter writer = new ParcelWriter(dest);
        // The value returned here must go to finishObjectHeader after the last field, so the
        // header brackets exactly the fields written in between.
        int header = writer.beginObjectHeader();
        writer.writeString(SOURCE_TEXT, this.sourceText, false);
        writer.writeInt(SOURCE_TYPE, this.count);
        writer.finishObjectHeader(header);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSourceText() {
        return this.sourceText;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Ids shared by writeToParcel and the Parcel constructor; changing one side alone makes the
     * fields unreadable.
     */
    private static final int SOURCE_TEXT = 2;

    private static final int SOURCE_TYPE = 3;
}
