/*
 * Gson request body for one class usage record, posted to the statistics endpoint.
 */
package app.model.call;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One class's usage record: date yyyyMMdd, start and end HHmm, timetable id, face score, minutes
 * used, platform ("aos" or "aost") and the end code.
 */
public class CallRequest {
    @SerializedName("class_date")
    @Expose
    public String classDate;
    @SerializedName("start_time")
    @Expose
    public String startTime;
    @SerializedName("end_time")
    @Expose
    public String endTime;
    /**
     * The only numeric field, so Gson writes it as a JSON number rather than a string.
     */
    @SerializedName("timetable_id")
    @Expose
    public int timetableId;
    @SerializedName("face_score")
    @Expose
    public String faceScore;
    @SerializedName("use_minute")
    @Expose
    public String useMinute;
    @SerializedName("os_type")
    @Expose
    public String osType;
    @SerializedName("code")
    @Expose
    public String code;

    /**
     * Stores the arguments unchanged. Null strings are left out of the JSON under Gson's default
     * settings.
     */
    public CallRequest(String classDate, String startTime, String endTime, int timetableId, String faceScore, String useMinute, String osType, String code) {
        this.classDate = classDate;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timetableId = timetableId;
        this.faceScore = faceScore;
        this.useMinute = useMinute;
        this.osType = osType;
        this.code = code;
    }

    @Override
    public String toString() {
        // Null fields print as the text null.
        return "[date]:" + classDate + " [start]:" + startTime + " [end]:" + endTime + " [timetableId]:" + timetableId
                + " [faceScore]:" + faceScore + " [minutes]:" + useMinute + " [os]:" + osType + " [code]:" + code;
    }
}
