/*
 * Wraps a list of NoticeItem entries with the notice_result_code and notice_result_msg values. It
 * is Parcelable so ContentsResponse can embed it. Unlike AssignmentResponse, its Parcel order is
 * message, code, then list.
 */
package app.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Notice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoticeResponse implements Serializable, Parcelable {

    /**
     * Null when the JSON lacks notice_list, which Gson leaves untouched.
     */
    @SerializedName("notice_list")
    @Expose
    public List<NoticeItem> noticeList = null;

    @SerializedName("notice_result_code")
    @Expose
    public String resultCode;

    @SerializedName("notice_result_msg")
    @Expose
    public String resultMessage;

    protected NoticeResponse(Parcel in) {
        resultMessage = ((String) in.readValue((String.class.getClassLoader())));
        resultCode = ((String) in.readValue((String.class.getClassLoader())));
        // The list must exist before readList, which only adds to it. Reading it last matches
        // writeToParcel, which writes the list after the two strings.
        noticeList = new ArrayList<>();
        in.readList(noticeList, (Notice.class.getClassLoader()));

    }

    public static final Creator<NoticeResponse> CREATOR = new Creator<NoticeResponse>() {
        @Override
        public NoticeResponse createFromParcel(Parcel in) {
            return new NoticeResponse(in);
        }

        @Override
        public NoticeResponse[] newArray(int size) {
            return new NoticeResponse[size];
        }
    };

    public NoticeResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(resultMessage);
        dest.writeValue(resultCode);
        dest.writeList(noticeList);
    }
}
