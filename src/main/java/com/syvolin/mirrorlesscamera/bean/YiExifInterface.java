/*
 * Reads selected EXIF attributes from an image file path into public fields through Android's
 * ExifInterface, and can carry them across a Parcel. The path constructor fills the fields from
 * the file. writeToParcel and the Parcel constructor move the same twelve fields, and both must
 * keep the same order because the values are read back by position. The class is rebuilt from a
 * Parcel through CREATOR.
 */
package com.syvolin.mirrorlesscamera.bean;

import android.media.ExifInterface;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

/**
 * 封装EXIF读取，并支持Parcel
 */
public class YiExifInterface implements Parcelable {
    public String model, iso, dateTime;
    public String flash;
    public String make;
    public String focalLength;
    public double aperture, exposureTime;
    public int wb, orientation;
    public int imageWidth, imageHeight;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the read order in the Parcel constructor exactly; moving or
        // adding a field on one side only shifts every later value.
        dest.writeInt(orientation);
        dest.writeString(model);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeString(dateTime);
        dest.writeString(flash);
        dest.writeString(make);
        dest.writeInt(wb);
        dest.writeString(iso);
        dest.writeDouble(exposureTime);
        dest.writeDouble(aperture);
        dest.writeString(focalLength);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected YiExifInterface(Parcel in) {
        orientation=in.readInt();
        model = in.readString();
        imageWidth=in.readInt();
        imageHeight=in.readInt();
        dateTime = in.readString();
        flash = in.readString();
        make = in.readString();
        wb = in.readInt();
        iso = in.readString();
        exposureTime = in.readDouble();
        aperture = in.readDouble();
        focalLength = in.readString();
    }

    /**
     * The Parcelable machinery uses this static field to rebuild instances and to create typed
     * arrays.
     */
    public static final Creator<YiExifInterface> CREATOR = new Creator<YiExifInterface>() {
        @Override
        public YiExifInterface createFromParcel(Parcel in) {
            return new YiExifInterface(in);
        }

        @Override
        public YiExifInterface[] newArray(int size) {
            return new YiExifInterface[size];
        }
    };

    public YiExifInterface(String picPath) {
        try {
            ExifInterface exifInterface = new ExifInterface(picPath);
            // A missing integer tag gives 0, and a missing string tag leaves its field null.
            orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
            imageWidth = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            imageHeight = exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            flash = exifInterface.getAttribute(ExifInterface.TAG_FLASH);
            make = exifInterface.getAttribute(ExifInterface.TAG_MAKE);
            wb = exifInterface.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, 0);
            iso = exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
            try {
                // When the tag is missing, parseDouble(null) throws and the catch uses
                // getAttributeDouble. A value that parseDouble rejects also goes to the catch, and
                // a failed fallback leaves 0.
                exposureTime = Double.parseDouble(exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
            } catch (Exception e) {
                exposureTime = exifInterface.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
                e.printStackTrace();
            }
            try {
                // Follows the same two-step path as exposureTime, with 0 when neither parse works.
                aperture = Double.parseDouble(exifInterface.getAttribute(ExifInterface.TAG_F_NUMBER));
            } catch (Exception e) {
                aperture = exifInterface.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0);
                e.printStackTrace();
            }
            focalLength = exifInterface.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
        } catch (IOException e) {
            // When the file cannot be opened, no attribute is read and every field keeps its
            // default of 0, 0.0 or null.
            e.printStackTrace();
        }
    }
}
