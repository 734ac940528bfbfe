/*
 * Wraps a list of AssignmentItem entries with a result code and message taken from the
 * assignment_* JSON keys. The class is itself Parcelable so ContentsResponse can nest it with
 * writeValue. Both Parcel methods use the order message, list, code.
 */
package app.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Assignment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssignmentResponse implements Serializable, Parcelable {

    /**
     * Stays null when the JSON has no assignment_list key, so callers should check it before
     * iterating.
     */
    @SerializedName("assignment_list")
    @Expose
    public List<AssignmentItem> assignments = null;

    @SerializedName("assignment_result_code")
    @Expose
    public String resultCode;

    @SerializedName("assignment_result_msg")
    @Expose
    public String resultMessage;

    protected AssignmentResponse(Parcel in) {
        resultMessage = ((String) in.readValue((String.class.getClassLoader())));
        // readList appends into the list it is given, so an empty ArrayList is created first. Each
        // element was written by writeList through writeValue and is rebuilt from the Parcel
        // element by element.
        assignments = new ArrayList<>();
        in.readList(assignments, (Assignment.class.getClassLoader()));
        resultCode = ((String) in.readValue((String.class.getClassLoader())));

    }

    public static final Creator<AssignmentResponse> CREATOR = new Creator<AssignmentResponse>() {
        @Override
        public AssignmentResponse createFromParcel(Parcel in) {
            return new AssignmentResponse(in);
        }

        @Override
        public AssignmentResponse[] newArray(int size) {
            return new AssignmentResponse[size];
        }
    };

    public AssignmentResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(resultMessage);
        dest.writeList(assignments);
        dest.writeValue(resultCode);
    }
}
