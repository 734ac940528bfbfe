/*
 * Holds one video entry from JSON. It has eight Gson-mapped fields, among them url_address, which
 * is kept as an unparsed string. Like the other item types, it supports Java serialization and
 * Parcel transport. writeToParcel and the CREATOR-driven constructor handle regDate, sendId,
 * urlAddress, teacherId, useYn, itemId, title and category in that order, and the two must be
 * changed as a pair to keep reads aligned with writes.
 */
package app.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VideoItem implements Serializable, Parcelable {

    @SerializedName("reg_date")
    @Expose
    public String regDate;

    @SerializedName("send_id")
    @Expose
    public int sendId;

    @SerializedName("url_address")
    @Expose
    public String urlAddress;

    @SerializedName("teacher_id")
    @Expose
    public String teacherId;

    @SerializedName("use_yn")
    @Expose
    public String useYn;

    @SerializedName("id")
    @Expose
    public int itemId;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("gubun")
    @Expose
    public String category;

    protected VideoItem(Parcel in) {
        regDate = ((String) in.readValue((String.class.getClassLoader())));
        // writeValue boxed sendId to Integer, and this cast unboxes it. itemId follows the same
        // path.
        sendId = ((int) in.readValue((int.class.getClassLoader())));
        urlAddress = ((String) in.readValue((String.class.getClassLoader())));
        teacherId = ((String) in.readValue((String.class.getClassLoader())));
        useYn = ((String) in.readValue((String.class.getClassLoader())));
        itemId = ((int) in.readValue((int.class.getClassLoader())));
        title = ((String) in.readValue((String.class.getClassLoader())));
        category = ((String) in.readValue((String.class.getClassLoader())));
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    /**
     * Gson can instantiate the class here and then set fields. Missing keys leave strings null and
     * ints 0.
     */
    public VideoItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every value is written with a type tag, and the constructor relies on this exact
        // sequence to assign each one to the right field.
        dest.writeValue(regDate);
        dest.writeValue(sendId);
        dest.writeValue(urlAddress);
        dest.writeValue(teacherId);
        dest.writeValue(useYn);
        dest.writeValue(itemId);
        dest.writeValue(title);
        dest.writeValue(category);
    }
}
