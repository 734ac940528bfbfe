/*
 * Holds one quiz question as delivered in JSON, including the answer, answer_txt, example and
 * time_limit values, all kept as strings. Gson fills the eleven fields from the keys in their
 * annotations. The class can be passed on through Java serialization or a Parcel. On the Parcel
 * path, writeToParcel and the constructor behind CREATOR process the fields in the same fixed
 * sequence, from regDate to example, and they must stay aligned, since the Parcel carries no field
 * names.
 */
package app.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QuizItem implements Serializable, Parcelable {

    @SerializedName("reg_date")
    @Expose
    public String regDate;

    @SerializedName("send_id")
    @Expose
    public int sendId;

    @SerializedName("answer")
    @Expose
    public String answer;

    /**
     * Kept as the raw JSON string. Nothing here parses it into a number or a duration.
     */
    @SerializedName("time_limit")
    @Expose
    public String timeLimit;

    @SerializedName("teacher_id")
    @Expose
    public String teacherId;

    @SerializedName("use_yn")
    @Expose
    public String useYn;

    @SerializedName("answer_txt")
    @Expose
    public String answerText;

    @SerializedName("id")
    @Expose
    public int itemId;

    @SerializedName("title")
    @Expose
    public String title;

    @SerializedName("gubun")
    @Expose
    public String category;

    @SerializedName("example")
    @Expose
    public String example;

    protected QuizItem(Parcel in) {
        regDate = ((String) in.readValue((String.class.getClassLoader())));
        // The Integer written for sendId is unboxed by the cast. itemId is handled the same way
        // further down.
        sendId = ((int) in.readValue((int.class.getClassLoader())));
        answer = ((String) in.readValue((String.class.getClassLoader())));
        timeLimit = ((String) in.readValue((String.class.getClassLoader())));
        teacherId = ((String) in.readValue((String.class.getClassLoader())));
        useYn = ((String) in.readValue((String.class.getClassLoader())));
        answerText = ((String) in.readValue((String.class.getClassLoader())));
        itemId = ((int) in.readValue((int.class.getClassLoader())));
        title = ((String) in.readValue((String.class.getClassLoader())));
        category = ((String) in.readValue((String.class.getClassLoader())));
        example = ((String) in.readValue((String.class.getClassLoader())));
    }

    public static final Creator<QuizItem> CREATOR = new Creator<QuizItem>() {
        @Override
        public QuizItem createFromParcel(Parcel in) {
            return new QuizItem(in);
        }

        @Override
        public QuizItem[] newArray(int size) {
            return new QuizItem[size];
        }
    };

    /**
     * Gson uses this constructor before it assigns fields. Keys absent from the JSON leave strings
     * null and ints 0.
     */
    public QuizItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the constructor exactly: a field inserted in the middle on one
        // side only would shift answer into timeLimit and so on.
        dest.writeValue(regDate);
        dest.writeValue(sendId);
        dest.writeValue(answer);
        dest.writeValue(timeLimit);
        dest.writeValue(teacherId);
        dest.writeValue(useYn);
        dest.writeValue(answerText);
        dest.writeValue(itemId);
        dest.writeValue(title);
        dest.writeValue(category);
        dest.writeValue(example);
    }
}
