package com.rennelio.Objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Story implements Parcelable {

    private String id;

    private int takenAt;

    private int expireDate;

    private String videoUrl;

    private Boolean video;

    private String videoSrc;

    private String displaySrc;

    private String url;

    private Account account;

    private Account user;

    public Story() {
    }

    protected Story(Parcel in) {
        id = in.readString();
        takenAt = in.readInt();
        expireDate = in.readInt();
        videoUrl = in.readString();
        // Nullable booleans: 0 = null, 1 = true, 2 = false
        byte tmpVideo = in.readByte();
        video = tmpVideo == 0 ? null : tmpVideo == 1;
        videoSrc = in.readString();
        displaySrc = in.readString();
        url = in.readString();
        account = in.readParcelable(Account.class.getClassLoader());
        user = in.readParcelable(Account.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(takenAt);
        dest.writeInt(expireDate);
        dest.writeString(videoUrl);
        if (video == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (video ? 1 : 2));
        }
        dest.writeString(videoSrc);
        dest.writeString(displaySrc);
        dest.writeString(url);
        dest.writeParcelable(account, flags);
        dest.writeParcelable(user, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Story> CREATOR = new Creator<Story>() {
        @Override
        public Story createFromParcel(Parcel in) {
            return new Story(in);
        }

        @Override
        public Story[] newArray(int size) {
            return new Story[size];
        }
    };

    public String getId() {
        return id;
    }

    public int getTakenAt() {
        return takenAt;
    }

    public int getExpireDate() {
        return expireDate;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public Boolean getVideo() {
        return video;
    }

    public String getVideoSrc() {
        return videoSrc;
    }

    public String getDisplaySrc() {
        return displaySrc;
    }

    public String getUrl() {
        return url;
    }

    public Account getAccount() {
        return account;
    }

    public Account getUser() {
        return user;
    }
}
