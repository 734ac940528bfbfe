/*
 * Describes one timetable entry, mapping seventeen JSON keys to fields through Gson, and carries
 * it between Android components as a Parcelable or Serializable. Fifteen fields are strings, and
 * two, reservationTime and scheduleId, are ints. writeToParcel and the Parcel constructor walk the
 * fields in the same fixed order, and that order, not the field names, is what lines the values up
 * on the way back.
 */
package app.model.timetable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClassSchedule implements Serializable, Parcelable {

    @SerializedName("member_id")
    @Expose
    public String memberId;
    @SerializedName("repeat_date")
    @Expose
    public String repeatDate;
    @SerializedName("class_school")
    @Expose
    public String classSchool;
    @SerializedName("what_day")
    @Expose
    public String whatDay;
    /**
     * Stays 0 when reservation_time is absent from the JSON, since Gson leaves a primitive field
     * at its default.
     */
    @SerializedName("reservation_time")
    @Expose
    public int reservationTime;
    @SerializedName("grade_gubun")
    @Expose
    public String gradeGubun;
    @SerializedName("class_start_date")
    @Expose
    public String classStartDate;
    @SerializedName("class_end_time")
    @Expose
    public String classEndTime;
    @SerializedName("reg_date")
    @Expose
    public String regDate;
    @SerializedName("repeat_gubun")
    @Expose
    public String repeatGubun;
    @SerializedName("class_end_date")
    @Expose
    public String classEndDate;
    @SerializedName("class_group")
    @Expose
    public String classGroup;
    @SerializedName("class_start_time")
    @Expose
    public String classStartTime;
    @SerializedName("reservation")
    @Expose
    public String reservation;
    /**
     * Filled from the JSON key id. Like reservationTime, it is 0 when the key is missing.
     */
    @SerializedName("id")
    @Expose
    public int scheduleId;
    @SerializedName("class_grade")
    @Expose
    public String classGrade;
    @SerializedName("class_name")
    @Expose
    public String className;
    public final static Parcelable.Creator<ClassSchedule> CREATOR = new Creator<ClassSchedule>() {


        @SuppressWarnings({
                "unchecked"
        })
        public ClassSchedule createFromParcel(Parcel in) {
            return new ClassSchedule(in);
        }

        public ClassSchedule[] newArray(int size) {
            return (new ClassSchedule[size]);
        }

    }
            ;

    /**
     * Called by CREATOR. Each readValue must match the slot writeToParcel wrote at that position.
     * Reading out of order silently swaps string values, or throws ClassCastException where a
     * string lands in an int slot.
     */
    protected ClassSchedule(Parcel in) {
        this.memberId = ((String) in.readValue((String.class.getClassLoader())));
        this.repeatDate = ((String) in.readValue((String.class.getClassLoader())));
        this.classSchool = ((String) in.readValue((String.class.getClassLoader())));
        this.whatDay = ((String) in.readValue((String.class.getClassLoader())));
        // writeValue stored the int boxed as an Integer, so readValue returns an Integer and the
        // cast unboxes it. The class loader argument plays no part for this built-in type.
        this.reservationTime = ((int) in.readValue((int.class.getClassLoader())));
        this.gradeGubun = ((String) in.readValue((String.class.getClassLoader())));
        this.classStartDate = ((String) in.readValue((String.class.getClassLoader())));
        this.classEndTime = ((String) in.readValue((String.class.getClassLoader())));
        this.regDate = ((String) in.readValue((String.class.getClassLoader())));
        this.repeatGubun = ((String) in.readValue((String.class.getClassLoader())));
        this.classEndDate = ((String) in.readValue((String.class.getClassLoader())));
        this.classGroup = ((String) in.readValue((String.class.getClassLoader())));
        this.classStartTime = ((String) in.readValue((String.class.getClassLoader())));
        this.reservation = ((String) in.readValue((String.class.getClassLoader())));
        this.scheduleId = ((int) in.readValue((int.class.getClassLoader())));
        this.classGrade = ((String) in.readValue((String.class.getClassLoader())));
        this.className = ((String) in.readValue((String.class.getClassLoader())));
    }

    public ClassSchedule() {
    }

    public int getScheduleId() {
        return scheduleId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(memberId);
        dest.writeValue(repeatDate);
        dest.writeValue(classSchool);
        dest.writeValue(whatDay);
        // Boxed to Integer here, and the constructor unboxes it at the same position.
        dest.writeValue(reservationTime);
        dest.writeValue(gradeGubun);
        dest.writeValue(classStartDate);
        dest.writeValue(classEndTime);
        dest.writeValue(regDate);
        dest.writeValue(repeatGubun);
        dest.writeValue(classEndDate);
        dest.writeValue(classGroup);
        dest.writeValue(classStartTime);
        dest.writeValue(reservation);
        // Second int slot, written right after reservation and read back at the matching position
        // in the constructor.
        dest.writeValue(scheduleId);
        dest.writeValue(classGrade);
        dest.writeValue(className);
    }

}
