package com.rennelio.Objects;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchUser implements Parcelable {

    private String pk;

    private String username;

    private String full_name;

    private String profile_pic_url;

    private Boolean is_private;

    private Boolean is_verified;

    public SearchUser() {
    }

    protected SearchUser(Parcel in) {
        pk = in.readString();
        username = in.readString();
        full_name = in.readString();
        profile_pic_url = in.readString();
        // Nullable booleans: 0 = null, 1 = true, 2 = false
        byte tmpIs_private = in.readByte();
        is_private = tmpIs_private == 0 ? null : tmpIs_private == 1;
        byte tmpIs_verified = in.readByte();
        is_verified = tmpIs_verified == 0 ? null : tmpIs_verified == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pk);
        dest.writeString(username);
        dest.writeString(full_name);
        dest.writeString(profile_pic_url);
        if (is_private == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (is_private ? 1 : 2));
        }
        if (is_verified == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (is_verified ? 1 : 2));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SearchUser> CREATOR = new Creator<SearchUser>() {
        @Override
        public SearchUser createFromParcel(Parcel in) {
            return new SearchUser(in);
        }

        @Override
        public SearchUser[] newArray(int size) {
            return new SearchUser[size];
        }
    };

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public void setProfile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public Boolean getIs_private() {
        return is_private;
    }

    public void setIs_private(Boolean is_private) {
        this.is_private = is_private;
    }

    public void setIs_verified(Boolean is_verified) {
        this.is_verified = is_verified;
    }
}
