/*
 * Wraps the notice section of a server reply: a result code and message plus the list of notices,
 * with each element parcelled as a Notice. The Parcel constructor reads the message, the code and
 * then the list, which is the order writeToParcel uses.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NoticeResponse implements Serializable, Parcelable
{

	@SerializedName("notice_result_msg")
	@Expose
	public String resultMessage;
	@SerializedName("notice_result_code")
	@Expose
	public String resultCode;
	@SerializedName("notice_list")
	@Expose
	public List<Notice> noticeList = null;
	public final static Creator<NoticeResponse> CREATOR = new Creator<NoticeResponse>() {


		public NoticeResponse createFromParcel(Parcel in) {
			return new NoticeResponse(in);
		}

		public NoticeResponse[] newArray(int size) {
			return (new NoticeResponse[size]);
		}

	}
	;

	protected NoticeResponse(Parcel in) {
		this.resultMessage = ((String) in.readValue((String.class.getClassLoader())));
		this.resultCode = ((String) in.readValue((String.class.getClassLoader())));
		// readList needs an existing list, so an empty one is created first; a list that was null
		// when written comes back empty.
		this.noticeList = new ArrayList<Notice>();
		in.readList(this.noticeList, (Notice.class.getClassLoader()));
	}

	public NoticeResponse() {
	}

	public int describeContents() {
		return  0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(resultMessage);
		dest.writeValue(resultCode);
		dest.writeList(noticeList);
	}

}
