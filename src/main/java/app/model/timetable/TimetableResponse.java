/*
 * Wraps the server's timetable reply, a result code and message plus a list of ClassSchedule
 * entries, as Gson maps it, and passes it on as a Parcelable. Here the list goes last:
 * writeToParcel writes resultMsg, then resultCode, then the list, and the constructor reads them
 * in that order.
 */
package app.model.timetable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TimetableResponse implements Serializable, Parcelable {

    /**
     * Null when the JSON lacks a timetable key. After unparceling it is an empty list instead.
     */
    @SerializedName("timetable")
    @Expose
    public List<ClassSchedule> timetable = null;
    @SerializedName("result_msg")
    @Expose
    public String resultMsg;
    @SerializedName("result_code")
    @Expose
    public String resultCode;
    public final static Parcelable.Creator<TimetableResponse> CREATOR = new Creator<TimetableResponse>() {


        @SuppressWarnings({
                "unchecked"
        })
        public TimetableResponse createFromParcel(Parcel in) {
            return new TimetableResponse(in);
        }

        public TimetableResponse[] newArray(int size) {
            return (new TimetableResponse[size]);
        }

    }
            ;

    protected TimetableResponse(Parcel in) {
        this.resultMsg = ((String) in.readValue((String.class.getClassLoader())));
        this.resultCode = ((String) in.readValue((String.class.getClassLoader())));
        // readList fills an existing list, so one must exist first
        this.timetable = new ArrayList<>();
        // Each entry is rebuilt through ClassSchedule's CREATOR, using that class's loader.
        in.readList(this.timetable, (ClassSchedule.class.getClassLoader()));
    }

    public TimetableResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(resultMsg);
        dest.writeValue(resultCode);
        dest.writeList(timetable);
    }

}
