/*
 * FriendshipStatus carries two nullable flags across a Parcel, encoding each as one byte (0 null,
 * 1 true, 2 false) with following written first and is_private second. The Parcel constructor
 * reads them in that same order, and CREATOR rebuilds instances from a Parcel.
 */
package com.rennelio.Objects;

import android.os.Parcel;
import android.os.Parcelable;

public class FriendshipStatus implements Parcelable {

    private Boolean following;

    private Boolean is_private;

    public FriendshipStatus() {
    }

    /**
     * Swapping these two reads without swapping the writes would put each value into the other
     * field.
     */
    protected FriendshipStatus(Parcel in) {
        // Nullable booleans: 0 = null, 1 = true, 2 = false
        byte tmpFollowing = in.readByte();
        following = tmpFollowing == 0 ? null : tmpFollowing == 1;
        byte tmpIs_private = in.readByte();
        is_private = tmpIs_private == 0 ? null : tmpIs_private == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (following == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (following ? 1 : 2));
        }
        if (is_private == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (is_private ? 1 : 2));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FriendshipStatus> CREATOR = new Creator<FriendshipStatus>() {
        @Override
        public FriendshipStatus createFromParcel(Parcel in) {
            return new FriendshipStatus(in);
        }

        @Override
        public FriendshipStatus[] newArray(int size) {
            return new FriendshipStatus[size];
        }
    };

    /**
     * May return null, not only true or false.
     */
    public Boolean getFollowing() {
        return following;
    }

    public void setFollowing(Boolean following) {
        this.following = following;
    }

    public Boolean getIs_private() {
        return is_private;
    }

    public void setIs_private(Boolean is_private) {
        this.is_private = is_private;
    }
}
