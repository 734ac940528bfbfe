/*
 * Wraps a list of VideoItem entries with the video_result_code and video_result_msg values. It is
 * Parcelable so ContentsResponse can nest it. Both Parcel methods use the order message, code,
 * then list.
 */
package app.classroom.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.Video;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VideoResponse implements Serializable, Parcelable {

    /**
     * Left null when the JSON has no video_list key.
     */
    @SerializedName("video_list")
    @Expose
    public List<VideoItem> videoList = null;

    @SerializedName("video_result_code")
    @Expose
    public String resultCode;

    @SerializedName("video_result_msg")
    @Expose
    public String resultMessage;

    protected VideoResponse(Parcel in) {
        resultMessage = ((String) in.readValue((String.class.getClassLoader())));
        resultCode = ((String) in.readValue((String.class.getClassLoader())));
        // readList only appends, so an empty list is created before reading. The list is read last
        // because writeToParcel writes it after the two strings.
        videoList = new ArrayList<>();
        in.readList(videoList, (Video.class.getClassLoader()));

    }

    public static final Creator<VideoResponse> CREATOR = new Creator<VideoResponse>() {
        @Override
        public VideoResponse createFromParcel(Parcel in) {
            return new VideoResponse(in);
        }

        @Override
        public VideoResponse[] newArray(int size) {
            return new VideoResponse[size];
        }
    };

    public VideoResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(resultMessage);
        dest.writeValue(resultCode);
        dest.writeList(videoList);

    }
}
