/*
 * Gson target for a student list reply: a result code, a message, and a list of plain strings
 * under student_list, which stays null when that key is absent.
 */
package app.network.student;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentListResponse {

    @SerializedName("result_code")
    @Expose
    public String resultCode;
    @SerializedName("result_msg")
    @Expose
    public String resultMsg;
    @SerializedName("student_list")
    @Expose
    public List<String> studentList = null;

}
