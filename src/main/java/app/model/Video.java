/*
 * Holds one video entry mapped by Gson from JSON, with its url, teacher id, title and flags, and
 * can be passed between Android components as a Parcelable. writeToParcel writes the eight fields
 * in a fixed order, and the Parcel constructor, reached through CREATOR, must read them back in
 * the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Video implements Serializable, Parcelable
{

	@SerializedName("reg_date")
	@Expose
	public String regDate;
	@SerializedName("send_id")
	@Expose
	public int sendId;
	@SerializedName("url_address")
	@Expose
	public String url;
	@SerializedName("teacher_id")
	@Expose
	public String teacherId;
	@SerializedName("use_yn")
	@Expose
	public String useYn;
	@SerializedName("id")
	@Expose
	public int itemId;
	@SerializedName("title")
	@Expose
	public String title;
	@SerializedName("gubun")
	@Expose
	public String gubun;
	public final static Creator<Video> CREATOR = new Creator<Video>() {


		public Video createFromParcel(Parcel in) {
			return new Video(in);
		}

		public Video[] newArray(int size) {
			return (new Video[size]);
		}

	}
	;

	/**
	 * The reads follow the write order exactly; sendId and itemId are unboxed from the Integers
	 * that writeValue stored.
	 */
	protected Video(Parcel in) {
		this.regDate = ((String) in.readValue((String.class.getClassLoader())));
		this.sendId = ((int) in.readValue((int.class.getClassLoader())));
		this.url = ((String) in.readValue((String.class.getClassLoader())));
		this.teacherId = ((String) in.readValue((String.class.getClassLoader())));
		this.useYn = ((String) in.readValue((String.class.getClassLoader())));
		this.itemId = ((int) in.readValue((int.class.getClassLoader())));
		this.title = ((String) in.readValue((String.class.getClassLoader())));
		this.gubun = ((String) in.readValue((String.class.getClassLoader())));
	}

	public Video() {
	}

	public int describeContents() {
		return  0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(regDate);
		dest.writeValue(sendId);
		dest.writeValue(url);
		dest.writeValue(teacherId);
		dest.writeValue(useYn);
		dest.writeValue(itemId);
		dest.writeValue(title);
		dest.writeValue(gubun);
	}

}
