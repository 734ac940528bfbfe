/*
 * Wraps the assignment section of a server reply: its own result code and message, plus the list
 * of assignments. Each list element is parcelled as an Assignment. The Parcel constructor reads
 * resultMessage, the list and resultCode in the same order writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssignmentResponse implements Serializable, Parcelable
{

	@SerializedName("assignment_result_msg")
	@Expose
	public String resultMessage;
	@SerializedName("assignment_list")
	@Expose
	public List<Assignment> assignments = null;
	@SerializedName("assignment_result_code")
	@Expose
	public String resultCode;
	public final static Creator<AssignmentResponse> CREATOR = new Creator<AssignmentResponse>() {


		public AssignmentResponse createFromParcel(Parcel in) {
			return new AssignmentResponse(in);
		}

		public AssignmentResponse[] newArray(int size) {
			return (new AssignmentResponse[size]);
		}

	}
	;

	protected AssignmentResponse(Parcel in) {
		this.resultMessage = ((String) in.readValue((String.class.getClassLoader())));
		// The list is created before readList fills it, so a rebuilt object holds a list even when
		// assignments was null when written; in that case the list is empty.
		this.assignments = new ArrayList<Assignment>();
		in.readList(this.assignments, (Assignment.class.getClassLoader()));
		this.resultCode = ((String) in.readValue((String.class.getClassLoader())));
	}

	public AssignmentResponse() {
	}

	public int describeContents() {
		return  0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(resultMessage);
		dest.writeList(assignments);
		dest.writeValue(resultCode);
	}

}
