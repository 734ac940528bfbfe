/*
 * Holds one notice entry with the same nine JSON-mapped fields as an assignment, and can be passed
 * between Android components as a Parcelable. writeToParcel writes the fields in a fixed order,
 * and the Parcel constructor, reached through CREATOR, must read them back in that exact order.
 * Keep the two lists in step when you change a field.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Notice implements Serializable, Parcelable
{

	@SerializedName("member_id")
	@Expose
	public String memberId;
	@SerializedName("reg_date")
	@Expose
	public String regDate;
	@SerializedName("send_id")
	@Expose
	public int sendId;
	@SerializedName("flag")
	@Expose
	public String flag;
	@SerializedName("contents")
	@Expose
	public String contents;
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
	public final static Creator<Notice> CREATOR = new Creator<Notice>() {


		public Notice createFromParcel(Parcel in) {
			return new Notice(in);
		}

		public Notice[] newArray(int size) {
			return (new Notice[size]);
		}

	}
	;

	/**
	 * The reads follow the write order exactly; sendId and itemId come back as boxed Integers that
	 * the casts unbox.
	 */
	protected Notice(Parcel in) {
		this.memberId = ((String) in.readValue((String.class.getClassLoader())));
		this.regDate = ((String) in.readValue((String.class.getClassLoader())));
		this.sendId = ((int) in.readValue((int.class.getClassLoader())));
		this.flag = ((String) in.readValue((String.class.getClassLoader())));
		this.contents = ((String) in.readValue((String.class.getClassLoader())));
		this.useYn = ((String) in.readValue((String.class.getClassLoader())));
		this.itemId = ((int) in.readValue((int.class.getClassLoader())));
		this.title = ((String) in.readValue((String.class.getClassLoader())));
		this.gubun = ((String) in.readValue((String.class.getClassLoader())));
	}

	public Notice() {
	}

	public int describeContents() {
		return  0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(memberId);
		dest.writeValue(regDate);
		dest.writeValue(sendId);
		dest.writeValue(flag);
		dest.writeValue(contents);
		dest.writeValue(useYn);
		dest.writeValue(itemId);
		dest.writeValue(title);
		dest.writeValue(gubun);
	}

}
