/*
 * Wraps the quiz section of a server reply: the quiz list plus its own result code and message.
 * Unlike the other section wrappers, it writes the list first, so the Parcel constructor reads the
 * list before the code and message.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuizResponse implements Serializable, Parcelable
{

	@SerializedName("quiz_list")
	@Expose
	public List<Quiz> quizList = null;
	@SerializedName("quiz_result_code")
	@Expose
	public String resultCode;
	@SerializedName("quiz_result_msg")
	@Expose
	public String resultMessage;
	public final static Creator<QuizResponse> CREATOR = new Creator<QuizResponse>() {


		public QuizResponse createFromParcel(Parcel in) {
			return new QuizResponse(in);
		}

		public QuizResponse[] newArray(int size) {
			return (new QuizResponse[size]);
		}

	}
	;

	protected QuizResponse(Parcel in) {
		// An empty list is created for readList to fill; a list that was null when written comes
		// back empty.
		this.quizList = new ArrayList<Quiz>();
		in.readList(quizList, Quiz.class.getClassLoader());
		this.resultCode = ((String) in.readValue((String.class.getClassLoader())));
		this.resultMessage = ((String) in.readValue((String.class.getClassLoader())));
	}

	public QuizResponse() {
	}

	public int describeContents() {
		return  0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(quizList);
		dest.writeValue(resultCode);
		dest.writeValue(resultMessage);
	}

}
