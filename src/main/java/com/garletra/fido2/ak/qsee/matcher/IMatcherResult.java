/*
 * Parcelable carrier for a matcher outcome: an int result code, an optional byte array and an
 * optional user id, written and read back in that fixed order.
 */
package com.garletra.fido2.ak.qsee.matcher;

import android.os.Parcel;
import android.os.Parcelable;

public class IMatcherResult implements Parcelable {
    public int result = 5;
    public byte[] uvt = null;
    public String userId = null;

    public static final Creator<IMatcherResult> CREATOR = new Creator<IMatcherResult>() {
        @Override
        public IMatcherResult createFromParcel(Parcel in) {
            return new IMatcherResult(in);
        }

        @Override
        public IMatcherResult[] newArray(int size) {
            return new IMatcherResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(result);
        if (uvt == null) {
            // -1 marks a null array, so the reader can tell null apart from an empty array, which
            // writes length 0.
            dest.writeInt(-1);
        } else {
            dest.writeInt(uvt.length);
            dest.writeByteArray(uvt);
        }
        dest.writeString(userId);
    }

    public IMatcherResult() {
    }

    public IMatcherResult(Parcel in) {
        this.result = in.readInt();
        int len = in.readInt();
        if (len == -1)
            this.uvt = null;
        else {
            // Allocated from the explicit length, because readByteArray needs an array of exactly
            // the written size to fill.
            uvt = new byte[len];
            in.readByteArray(uvt);
        }
        this.userId = in.readString();
    }
}
