/*
 * Holds the reply to a login request as Gson maps it, and passes it between Android components as
 * a Parcelable or Serializable. The parcel carries six fields in the order gubun, name, school,
 * memberId, token, schoolCode, and the constructor must read them in exactly that order.
 */
package app.model.login;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LoginResult implements Serializable, Parcelable
{

    @SerializedName("gubun")
    @Expose
    public String gubun;
    @SerializedName("name")
    @Expose
    public String name;
    @SerializedName("school")
    @Expose
    public String school;
    @SerializedName("member_id")
    @Expose
    public String memberId;
    @SerializedName("token")
    @Expose
    public String token;
    @SerializedName("result_code")
    @Expose
    public String resultCode;
    @SerializedName("result_msg")
    @Expose
    public String resultMsg;
    @SerializedName("school_code")
    @Expose
    public String schoolCode;
    public final static Parcelable.Creator<LoginResult> CREATOR = new Creator<LoginResult>() {


        @SuppressWarnings({
                "unchecked"
        })
        public LoginResult createFromParcel(Parcel in) {
            return new LoginResult(in);
        }

        public LoginResult[] newArray(int size) {
            return (new LoginResult[size]);
        }

    }
            ;

    /**
     * Reads the six values in writeToParcel's order. Adding a field means inserting it at the same
     * position in both methods.
     */
    protected LoginResult(Parcel in) {
        this.gubun = ((String) in.readValue((String.class.getClassLoader())));
        this.name = ((String) in.readValue((String.class.getClassLoader())));
        this.school = ((String) in.readValue((String.class.getClassLoader())));
        this.memberId = ((String) in.readValue((String.class.getClassLoader())));
        this.token = ((String) in.readValue((String.class.getClassLoader())));
        this.schoolCode = ((String) in.readValue((String.class.getClassLoader())));
    }

    public LoginResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Builds a multi-line label:value dump with one line per field, and a null field shows as the
     * text null. school is left out, and schoolCode appears under the label schoolKey.
     */
    @Override
    public String toString() {
        // If building the string throws, the catch falls back to Object's class-name-and-hash
        // form.
        try {
            return "[gubun]:" + gubun + "\n[name]:" + name + "\n[memberId]:" + memberId + "\n[token]:" + token + '\n'
                    + "[resultCode]:" + resultCode
                    + "\n[resultMsg]:" + resultMsg
                    + "\n[schoolKey]:" + schoolCode + "\n";
        } catch (Exception e) {
            return super.toString();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(gubun);
        dest.writeValue(name);
        dest.writeValue(school);
        dest.writeValue(memberId);
        dest.writeValue(token);
        dest.writeValue(schoolCode);
    }

}
