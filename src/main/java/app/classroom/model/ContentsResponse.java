/*
 * Top-level content payload that combines a timetable id, a list of integer send ids, a
 * contents_gubun string and a result code and message with four nested sections: notice, quiz,
 * video and assignment. Each section is its own response type with a list and a status. Gson fills
 * a section from the JSON object under its key and leaves it null when that key is absent. When
 * parcelled, each section goes out through writeValue as a Parcelable and hands off to that type's
 * own writeToParcel, so the whole tree is flattened and rebuilt in one pass.
 */
package app.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContentsResponse implements Serializable, Parcelable {
    @SerializedName("result_code")
    @Expose
    public String resultCode;

    @SerializedName("result_msg")
    @Expose
    public String resultMessage;

    @SerializedName("timetable_id")
    @Expose
    public int timetableId;


    @SerializedName("contents_send_id")
    @Expose
    public List<Integer> contentsSendIds = null;

    @SerializedName("contents_gubun")
    @Expose
    public String contentsGubun;


    @SerializedName("notice")
    @Expose
    public NoticeResponse notice;

    @SerializedName("quiz")
    @Expose
    public QuizResponse quiz;

    @SerializedName("video")
    @Expose
    public VideoResponse video;

    @SerializedName("assignment")
    @Expose
    public AssignmentResponse assignment;

    protected ContentsResponse(Parcel in) {
        // Reading starts with quiz because writeToParcel writes quiz first. The nine reads here
        // mirror the nine writes one for one, and a section written as null comes back null from
        // readValue.
        quiz = ((QuizResponse) in.readValue((QuizResponse.class.getClassLoader())));
        resultMessage = ((String) in.readValue((String.class.getClassLoader())));
        assignment = ((AssignmentResponse) in.readValue((AssignmentResponse.class.getClassLoader())));
        contentsSendIds = new ArrayList<>();
        in.readList(contentsSendIds, (Integer.class.getClassLoader()));
        contentsGubun = ((String) in.readValue((String.class.getClassLoader())));
        resultCode = ((String) in.readValue((String.class.getClassLoader())));
        // timetableId was boxed to Integer on write and is unboxed by the cast here.
        timetableId = ((int) in.readValue((int.class.getClassLoader())));
        video = ((VideoResponse) in.readValue((VideoResponse.class.getClassLoader())));
        notice = ((NoticeResponse) in.readValue((NoticeResponse.class.getClassLoader())));

    }

    public static final Creator<ContentsResponse> CREATOR = new Creator<ContentsResponse>() {
        @Override
        public ContentsResponse createFromParcel(Parcel in) {
            return new ContentsResponse(in);
        }

        @Override
        public ContentsResponse[] newArray(int size) {
            return new ContentsResponse[size];
        }
    };

    public ContentsResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(quiz);
        dest.writeValue(resultMessage);
        dest.writeValue(assignment);
        dest.writeList(contentsSendIds);
        dest.writeValue(contentsGubun);
        dest.writeValue(resultCode);
        dest.writeValue(timetableId);
        dest.writeValue(video);
        dest.writeValue(notice);
    }
}
