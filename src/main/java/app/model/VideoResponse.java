/*
 * Wraps the video section of a server reply: a result code and message plus the list of videos,
 * each parcelled as a Video. The Parcel constructor reads the message, the code and then the list,
 * which matches the order writeToParcel uses.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoResponse implements Serializable, Parcelable
{

	@SerializedName("video_result_msg")
	@Expose
	public String resultMessage;
	@SerializedName("video_result_code")
	@Expose
	public String resultCode;
	@SerializedName("video_list")
	@Expose
	public List<Video> videoList = null;
	public final static Creator<VideoResponse> CREATOR = new Creator<VideoResponse>() {


		public VideoResponse createFromParcel(Parcel in) {
			return new VideoResponse(in);
		}

		public VideoResponse[] newArray(int size) {
			return (new VideoResponse[size]);
		}

	}
	;

	protected VideoResponse(Parcel in) {
		this.resultMessage = ((String) in.readValue((String.class.getClassLoader())));
		this.resultCode = ((String) in.readValue((String.class.getClassLoader())));
		// The list is created before readList fills it; a list that was null when written comes
		// back empty.
		this.videoList = new ArrayList<Video>();
		in.readList(this.videoList, (Video.class.getClassLoader()));
	}

	public VideoResponse() {
	}

	public int describeContents() {
		return  0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(resultMessage);
		dest.writeValue(resultCode);
		dest.writeList(videoList);
	}

}
