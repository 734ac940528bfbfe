/*
 * Models one group member by id and display name, filled from the MID and NAME JSON keys and
 * carried inside FriendGroup lists. writeToParcel writes memberId and then name, which is the
 * order the Parcel constructor reads them.
 */
package app.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Member implements Serializable, Parcelable
{

    @SerializedName("MID")
    @Expose
    public String memberId;
    @SerializedName("NAME")
    @Expose
    public String name;
    public final static Parcelable.Creator<Member> CREATOR = new Creator<Member>() {


        @SuppressWarnings({
                "unchecked"
        })
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        public Member[] newArray(int size) {
            return (new Member[size]);
        }

    }
            ;

    protected Member(Parcel in) {
        this.memberId = ((String) in.readValue((String.class.getClassLoader())));
        this.name = ((String) in.readValue((String.class.getClassLoader())));
    }

    public Member() {
    }

    public String getMemberId() {
        return memberId;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue tags each String with its type, so a null id or name comes back as null
        // rather than as empty text.
        dest.writeValue(memberId);
        dest.writeValue(name);
    }

}
