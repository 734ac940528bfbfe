/*
 * Holds one named group and its members as Gson reads them from JSON through the SerializedName
 * keys, and carries the group between Android components as a Parcelable or Serializable.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: the member
 * list, then name, then groupId.
 */
package app.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FriendGroup implements Serializable, Parcelable {

    /**
     * Stays null when the JSON has no FRIENDS_LIST key. After a parcel round trip it is never
     * null, because the constructor always creates a list.
     */
    @SerializedName("FRIENDS_LIST")
    @Expose
    public List<Member> friendsList = null;
    @SerializedName("NAME")
    @Expose
    public String name;
    @SerializedName("GROUP_ID")
    @Expose
    public String groupId;
    public final static Parcelable.Creator<FriendGroup> CREATOR = new Creator<FriendGroup>() {


        @SuppressWarnings({
                "unchecked"
        })
        public FriendGroup createFromParcel(Parcel in) {
            return new FriendGroup(in);
        }

        public FriendGroup[] newArray(int size) {
            return (new FriendGroup[size]);
        }

    }
            ;

    /**
     * Called by CREATOR. A null list written by writeList comes back here as an empty list, since
     * readList adds nothing for it.
     */
    protected FriendGroup(Parcel in) {
        // readList fills an existing list, so one must exist first
        this.friendsList = new ArrayList<>();
        in.readList(this.friendsList, (Member.class.getClassLoader()));
        this.name = ((String) in.readValue((String.class.getClassLoader())));
        this.groupId = ((String) in.readValue((String.class.getClassLoader())));
    }

    public FriendGroup() {
    }

    public List<Member> getFriendsList() {
        return friendsList;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(friendsList);
        dest.writeValue(name);
        dest.writeValue(groupId);
    }

}
