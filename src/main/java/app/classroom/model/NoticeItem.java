/*
 * Holds one notice entry with the same nine JSON keys as AssignmentItem, mapped by Gson through
 * the @SerializedName annotations. It supports Java serialization and the Android Parcel
 * mechanism. writeToParcel writes memberId, regDate, sendId, flag, contents, useYn, itemId, title
 * and category as tagged values. The Parcel constructor, used by CREATOR, reads them back in that
 * same order, and any reordering on one side alone misassigns every later field.
 */
package app.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NoticeItem implements Serializable, Parcelable {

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


    protected NoticeItem(Parcel in) {
        memberId = ((String) in.readValue((String.class.getClassLoader())));
        regDate = ((String) in.readValue((String.class.getClassLoader())));
        // sendId comes back as the Integer that writeValue boxed, and the cast unboxes it. itemId
        // below is read the same way.
        sendId = ((int) in.readValue((int.class.getClassLoader())));
        flag = ((String) in.readValue((String.class.getClassLoader())));
        contents = ((String) in.readValue((String.class.getClassLoader())));
        useYn = ((String) in.readValue((String.class.getClassLoader())));
        itemId = ((int) in.readValue((int.class.getClassLoader())));
        title = ((String) in.readValue((String.class.getClassLoader())));
        category = ((String) in.readValue((String.class.getClassLoader())));
    }

    public static final Creator<NoticeItem> CREATOR = new Creator<NoticeItem>() {
        @Override
        public NoticeItem createFromParcel(Parcel in) {
            return new NoticeItem(in);
        }

        @Override
        public NoticeItem[] newArray(int size) {
            return new NoticeItem[size];
        }
    };

    /**
     * Used by Gson and by callers that build a notice by hand. Unset strings stay null and unset
     * ints stay 0.
     */
    public NoticeItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each writeValue call prefixes a type tag, which lets readValue on the other side return
        // the matching object type.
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
