// Stand-in for the expansion-file downloader library (com.aoeu): the progress of a download.
package com.aoeu;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadProgressInfo implements Parcelable {
    public long totalBytes;
    public long bytesDownloaded;
    /** Milliseconds left. */
    public long timeRemaining;
    /** Bytes per millisecond. */
    public float averageSpeed;

    public DownloadProgressInfo(long totalBytes, long bytesDownloaded, long timeRemaining, float averageSpeed) {
        this.totalBytes = totalBytes;
        this.bytesDownloaded = bytesDownloaded;
        this.timeRemaining = timeRemaining;
        this.averageSpeed = averageSpeed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(totalBytes);
        dest.writeLong(bytesDownloaded);
        dest.writeLong(timeRemaining);
        dest.writeFloat(averageSpeed);
    }

    public static final Creator<DownloadProgressInfo> CREATOR = new Creator<DownloadProgressInfo>() {
        @Override
        public DownloadProgressInfo createFromParcel(Parcel p) {
            return new DownloadProgressInfo(p.readLong(), p.readLong(), p.readLong(), p.readFloat());
        }

        @Override
        public DownloadProgressInfo[] newArray(int size) {
            return new DownloadProgressInfo[size];
        }
    };
}
