/*
 * Wraps a server reply that carries a result code, a message and a list of FriendGroup entries,
 * filled by Gson and passed on as a Parcelable. Parceling writes resultMsg, then the group list,
 * then resultCode, and the Parcel constructor reads them back in that same order. Swapping either
 * side shifts every later value.
 */
package app.model.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GroupListResponse implements Serializable, Parcelable {

    @SerializedName("result_msg")
    @Expose
    public String resultMsg;
    /**
     * Null when GROUP_LIST is absent from the JSON.
     */
    @SerializedName("GROUP_LIST")
    @Expose
    public List<FriendGroup> groupList = null;
    @SerializedName("result_code")
    @Expose
    public String resultCode;
    public final static Parcelable.Creator<GroupListResponse> CREATOR = new Creator<GroupListResponse>() {


        @SuppressWarnings({
                "unchecked"
        })
        public GroupListResponse createFromParcel(Parcel in) {
            return new GroupListResponse(in);
        }

        public GroupListResponse[] newArray(int size) {
            return (new GroupListResponse[size]);
        }

    }
            ;

    protected GroupListResponse(Parcel in) {
        this.resultMsg = ((String) in.readValue((String.class.getClassLoader())));
        // readList fills an existing list, so one must exist first
        this.groupList = new ArrayList<>();
        // Each FriendGroup in the list is rebuilt through its own CREATOR with FriendGroup's class
        // loader, which in turn reads that group's Member list.
        in.readList(this.groupList, (FriendGroup.class.getClassLoader()));
        this.resultCode = ((String) in.readValue((String.class.getClassLoader())));
    }

    public GroupListResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(resultMsg);
        dest.writeList(groupList);
        dest.writeValue(resultCode);
    }

}
