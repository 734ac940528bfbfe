/*
 * Wraps a list of QuizItem entries with the quiz_result_code and quiz_result_msg values. It is
 * Parcelable so ContentsResponse can embed it. Its Parcel order puts the list first, then code,
 * then message.
 */
package app.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Quiz;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuizResponse implements Serializable, Parcelable {
    /**
     * Remains null when quiz_list is missing from the JSON.
     */
    @SerializedName("quiz_list")
    @Expose
    public List<QuizItem> quizList = null;

    @SerializedName("quiz_result_code")
    @Expose
    public String resultCode;

    @SerializedName("quiz_result_msg")
    @Expose
    public String resultMessage;

    protected QuizResponse(Parcel in) {
        // readList fills an existing list rather than creating one, so a fresh ArrayList is
        // assigned before the read.
        quizList = new ArrayList<>();
        in.readList(quizList, (Quiz.class.getClassLoader()));
        resultCode = ((String) in.readValue((String.class.getClassLoader())));
        resultMessage = ((String) in.readValue((String.class.getClassLoader())));
    }

    public static final Creator<QuizResponse> CREATOR = new Creator<QuizResponse>() {
        @Override
        public QuizResponse createFromParcel(Parcel in) {
            return new QuizResponse(in);
        }

        @Override
        public QuizResponse[] newArray(int size) {
            return new QuizResponse[size];
        }
    };

    public QuizResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(quizList);
        dest.writeValue(resultCode);
        dest.writeValue(resultMessage);
    }
}
