/*
 * Holds one assignment entry read from JSON. Gson maps each field from the key named in its
 * @SerializedName annotation, and because the fields carry @Expose, a Gson instance set to require
 * that annotation still includes them. The object can move between Android components through Java
 * serialization or as a Parcel. On the Parcel path, writeToParcel emits the nine fields as tagged
 * values in a fixed order. The Parcel constructor, reached through CREATOR, reads them back in
 * exactly that order, so both methods must change together or every later read shifts.
 */
package app.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AssignmentItem implements Serializable, Parcelable {

    @SerializedName("member_id")
    @Expose
    public String memberId;

    @SerializedName("reg_date")
    @Expose
    public String regDate;

    @SerializedName("send_id")
    @Expose
    public int sendId;

    @SerializedName("flag")
    @Expose
    public String flag;

    @SerializedName("contents")
    @Expose
    public String contents;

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

    protected AssignmentItem(Parcel in) {
        memberId = ((String) in.readValue((String.class.getClassLoader())));
        regDate = ((String) in.readValue((String.class.getClassLoader())));
        // writeValue stored sendId as a boxed Integer, so readValue returns an Integer and the
        // cast unboxes it. A class loader matters to readValue only for Parcelable or Serializable
        // values, so the one passed for strings and ints plays no part.
        sendId = ((int) in.readValue((int.class.getClassLoader())));
        flag = ((String) in.readValue((String.class.getClassLoader())));
        contents = ((String) in.readValue((String.class.getClassLoader())));
        useYn = ((String) in.readValue((String.class.getClassLoader())));
        itemId = ((int) in.readValue((int.class.getClassLoader())));
        title = ((String) in.readValue((String.class.getClassLoader())));
        category = ((String) in.readValue((String.class.getClassLoader())));
    }

    public static final Creator<AssignmentItem> CREATOR = new Creator<AssignmentItem>() {
        @Override
        public AssignmentItem createFromParcel(Parcel in) {
            return new AssignmentItem(in);
        }

        @Override
        public AssignmentItem[] newArray(int size) {
            return new AssignmentItem[size];
        }
    };

    /**
     * Gson can build the object through this constructor and then fill fields from JSON. Keys
     * missing from the JSON leave strings null and ints 0.
     */
    public AssignmentItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is memberId, regDate, sendId, flag, contents, useYn, itemId, title,
        // category, matching the constructor read for read.
        dest.writeValue(memberId);
        dest.writeValue(regDate);
        dest.writeValue(sendId);
        dest.writeValue(flag);
        dest.writeValue(contents);
        dest.writeValue(useYn);
        dest.writeValue(itemId);
        dest.writeValue(title);
        dest.writeValue(category);
    }
}
