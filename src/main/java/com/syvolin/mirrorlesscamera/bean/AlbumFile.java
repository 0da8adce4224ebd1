/*
 * Describes one camera album item, a photo or video with its paths, URLs, type and download state,
 * and moves it between Android components through Parcel. The constructor taking a Parcel and
 * writeToParcel must read and write the same fields in the same order, with enums sent as ordinals
 * and -1 for null. compareTo orders items newest first by createTime, and clone makes a
 * field-by-field copy.
 */
package com.syvolin.mirrorlesscamera.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumFile implements Parcelable , Cloneable , Comparable<AlbumFile>{

    public enum FileType{
        TYPE_NORMAL_IMG,TYPE_RAW_IMG,TYPE_RAW_N_JPG,TYPE_VIDEO,TYPE_BURST_SHOOT,TYPE_DELAY_SHOOT,TYPE_PANORAMA
    }

    public enum DownloadState{
        DOWNLOAD_WAITING,DOWNLOAD_DOWNLOADING,DOWNLOAD_PAUSE,DOWNLOAD_COMPLETE,DOWNLOAD_ERROR
    }

    public String mediaId;
    public int position;
    public String thumbnail;
    public String originalPath;
    public String originalUrl;
    public String previewUrl;
    public long createTime;
    /**
     * This default applies to new objects; a parceled copy can still come back with a null type if
     * -1 was written.
     */
    public FileType fileType = FileType.TYPE_NORMAL_IMG;
    public boolean isProtected;
    public int progress;// download progress
    public DownloadState downloadState = DownloadState.DOWNLOAD_WAITING;
    public String fileName;
    public int fileSize;
    public String video_duration;
    public int burst_count;
    public String dayDate;
    public YiExifInterface exifInterface;
    public boolean isOriginDownload;
    public int orientation;// EXIF orientation tag of a local image

    public AlbumFile() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or moving a field in one
     * method without the other shifts every later value.
     */
    protected AlbumFile(Parcel in) {
        mediaId = in.readString();
        position = in.readInt();
        thumbnail = in.readString();
        originalPath = in.readString();
        originalUrl = in.readString();
        previewUrl = in.readString();
        createTime = in.readLong();
        int tmpFileType = in.readInt();
        // The ordinal is used as an index into values(), so reordering or inserting FileType
        // constants changes what previously written parcels decode to; -1 restores null.
        fileType = tmpFileType == -1 ? null : FileType.values()[tmpFileType];
        isProtected = in.readByte() != 0;
        progress = in.readInt();
        fileName = in.readString();
        fileSize = in.readInt();
        video_duration = in.readString();
        burst_count = in.readInt();
        dayDate = in.readString();
        int tmpDownloadState = in.readInt();
        downloadState = tmpDownloadState == -1 ? null : DownloadState.values()[tmpDownloadState];
        exifInterface = in.readParcelable(YiExifInterface.class.getClassLoader());
        isOriginDownload = in.readByte() != 0;
        orientation = in.readInt();
    }

    /**
     * Sorts descending by createTime: an item at 200 compared with one at 100 returns -1, so the
     * newer one comes first; equal times return 0.
     */
    public int compareTo(AlbumFile albumFile) {
        if(createTime > albumFile.createTime){
            return -1;
        }
        else if(createTime < albumFile.createTime){
            return 1;
        }
        else{
            return 0;
        }
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares exifInterface and the strings with
     * the original; if the exception were thrown, null is returned.
     */
    public Object clone(){
        AlbumFile albumFile = null;
        try {
            albumFile = (AlbumFile) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return albumFile;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mediaId);
        dest.writeInt(position);
        dest.writeString(thumbnail);
        dest.writeString(originalPath);
        dest.writeString(originalUrl);
        dest.writeString(previewUrl);
        dest.writeLong(createTime);
        dest.writeInt(fileType == null ? -1 : fileType.ordinal());
        dest.writeByte((byte) (isProtected ? 1 : 0));
        dest.writeInt(progress);
        dest.writeString(fileName);
        dest.writeInt(fileSize);
        dest.writeString(video_duration);
        dest.writeInt(burst_count);
        dest.writeString(dayDate);
        // Writes -1 for a null state so the reading constructor restores null instead of indexing
        // values().
        dest.writeInt(downloadState!=null?downloadState.ordinal():-1);
        dest.writeParcelable(exifInterface, flags);
        dest.writeByte((byte) (isOriginDownload ? 1 : 0));
        dest.writeInt(orientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AlbumFile> CREATOR = new Creator<AlbumFile>() {
        @Override
        public AlbumFile createFromParcel(Parcel in) {
            return new AlbumFile(in);
        }

        @Override
        public AlbumFile[] newArray(int size) {
            return new AlbumFile[size];
        }
    };
}
