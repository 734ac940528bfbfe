/*
 * Top-level reply that bundles quiz, assignment, video and notice sections, each a nested response
 * with its own result code. It also carries an overall result code and message, a timetable id and
 * a list of send ids. When parcelled, each nested section goes through writeValue as a Parcelable
 * and is rebuilt on read through that type's CREATOR, so every nested type must keep its own read
 * and write order in step. The constructor reads all nine members in exactly the order
 * writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContentsResponse implements Serializable, Parcelable
{

	@SerializedName("quiz")
	@Expose
	public QuizResponse quiz;
	@SerializedName("result_msg")
	@Expose
	public String resultMessage;
	@SerializedName("assignment")
	@Expose
	public AssignmentResponse assignment;
	@SerializedName("contents_send_id")
	@Expose
	public List<Integer> contentsSendIds = null;
	@SerializedName("contents_gubun")
	@Expose
	public String contentsGubun;
	@SerializedName("result_code")
	@Expose
	public String resultCode;
	@SerializedName("timetable_id")
	@Expose
	public int timetableId;
	@SerializedName("video")
	@Expose
	public VideoResponse video;
	@SerializedName("notice")
	@Expose
	public NoticeResponse notice;
	public final static Creator<ContentsResponse> CREATOR = new Creator<ContentsResponse>() {


		public ContentsResponse createFromParcel(Parcel in) {
			return new ContentsResponse(in);
		}

		public ContentsResponse[] newArray(int size) {
			return (new ContentsResponse[size]);
		}

	}
	;

	protected ContentsResponse(Parcel in) {
		this.quiz = ((QuizResponse) in.readValue((QuizResponse.class.getClassLoader())));
		this.resultMessage = ((String) in.readValue((String.class.getClassLoader())));
		this.assignment = ((AssignmentResponse) in.readValue((AssignmentResponse.class.getClassLoader())));
		// Send ids travel as a list of boxed Integers; a list that was null when written comes
		// back empty rather than null.
		this.contentsSendIds = new ArrayList<Integer>();
		in.readList(this.contentsSendIds, (java.lang.Integer.class.getClassLoader()));
		this.contentsGubun = ((String) in.readValue((String.class.getClassLoader())));
		this.resultCode = ((String) in.readValue((String.class.getClassLoader())));
		// timetableId is primitive, so it is always written as a boxed Integer and unboxed here.
		this.timetableId = ((int) in.readValue((int.class.getClassLoader())));
		this.video = ((VideoResponse) in.readValue((VideoResponse.class.getClassLoader())));
		this.notice = ((NoticeResponse) in.readValue((NoticeResponse.class.getClassLoader())));
	}

	public ContentsResponse() {
	}

	public int describeContents() {
		return  0;
	}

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
