/*
 * Holds one quiz entry mapped by Gson from JSON, including its answer, answer text, example and
 * time limit, and can be passed between Android components as a Parcelable. All fields except the
 * two ids stay as strings, so time_limit is not parsed here. writeToParcel writes the eleven
 * fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them back in
 * that same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Quiz implements Serializable, Parcelable
{

	@SerializedName("reg_date")
	@Expose
	public String regDate;
	@SerializedName("send_id")
	@Expose
	public int sendId;
	@SerializedName("answer")
	@Expose
	public String answer;
	@SerializedName("time_limit")
	@Expose
	public String timeLimit;
	@SerializedName("teacher_id")
	@Expose
	public String teacherId;
	@SerializedName("use_yn")
	@Expose
	public String useYn;
	@SerializedName("answer_txt")
	@Expose
	public String answerText;
	@SerializedName("id")
	@Expose
	public int itemId;
	@SerializedName("title")
	@Expose
	public String title;
	@SerializedName("gubun")
	@Expose
	public String gubun;
	@SerializedName("example")
	@Expose
	public String example;
	public final static Creator<Quiz> CREATOR = new Creator<Quiz>() {


		public Quiz createFromParcel(Parcel in) {
			return new Quiz(in);
		}

		public Quiz[] newArray(int size) {
			return (new Quiz[size]);
		}

	}
	;

	/**
	 * The reads follow the write order exactly; sendId and itemId are unboxed from the Integers
	 * that writeValue stored.
	 */
	protected Quiz(Parcel in) {
		this.regDate = ((String) in.readValue((String.class.getClassLoader())));
		this.sendId = ((int) in.readValue((int.class.getClassLoader())));
		this.answer = ((String) in.readValue((String.class.getClassLoader())));
		this.timeLimit = ((String) in.readValue((String.class.getClassLoader())));
		this.teacherId = ((String) in.readValue((String.class.getClassLoader())));
		this.useYn = ((String) in.readValue((String.class.getClassLoader())));
		this.answerText = ((String) in.readValue((String.class.getClassLoader())));
		this.itemId = ((int) in.readValue((int.class.getClassLoader())));
		this.title = ((String) in.readValue((String.class.getClassLoader())));
		this.gubun = ((String) in.readValue((String.class.getClassLoader())));
		this.example = ((String) in.readValue((String.class.getClassLoader())));
	}

	public Quiz() {
	}

	public int describeContents() {
		return  0;
	}

	/**
	 * The order here is the parcel format; if you insert a field, insert it at the same position
	 * in the constructor.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(regDate);
		dest.writeValue(sendId);
		dest.writeValue(answer);
		dest.writeValue(timeLimit);
		dest.writeValue(teacherId);
		dest.writeValue(useYn);
		dest.writeValue(answerText);
		dest.writeValue(itemId);
		dest.writeValue(title);
		dest.writeValue(gubun);
		dest.writeValue(example);
	}

}
