/*
 * Block is a Parcelable record of a user with two int dates, identity and picture strings, a
 * linked user id and three nullable flags. Its Parcel constructor and writeToParcel must keep the
 * same field order: two ints, three strings, two flag bytes, two strings and a final flag byte.
 * Nullable flags are stored as one byte each so that null survives the round trip. CREATOR is the
 * entry point the platform uses to rebuild instances.
 */
package com.rennelio.Objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Block implements Parcelable {

    /**
     * Plain int with no unit or range enforced here; startDate is not checked against it.
     */
    private int endDate;

    private int startDate;

    private String username;

    private String profilePicUrl;

    private String linkedUserId;

    private Boolean isVerified;

    private Boolean isPrivate;

    private String id;

    private String fullName;

    private Boolean hide;

    /**
     * Reads by position only, so any change in order or in field count must be mirrored in
     * writeToParcel.
     */
    protected Block(Parcel in) {
        endDate = in.readInt();
        startDate = in.readInt();
        username = in.readString();
        profilePicUrl = in.readString();
        linkedUserId = in.readString();
        // Nullable booleans: 0 = null, 1 = true, 2 = false
        byte tmpIsVerified = in.readByte();
        // As in Account, byte 2 (and any other value besides 0 and 1) decodes to false.
        isVerified = tmpIsVerified == 0 ? null : tmpIsVerified == 1;
        byte tmpIsPrivate = in.readByte();
        isPrivate = tmpIsPrivate == 0 ? null : tmpIsPrivate == 1;
        id = in.readString();
        fullName = in.readString();
        byte tmpHide = in.readByte();
        hide = tmpHide == 0 ? null : tmpHide == 1;
    }

    public static final Creator<Block> CREATOR = new Creator<Block>() {
        @Override
        public Block createFromParcel(Parcel in) {
            return new Block(in);
        }

        @Override
        public Block[] newArray(int size) {
            return new Block[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(endDate);
        dest.writeInt(startDate);
        dest.writeString(username);
        dest.writeString(profilePicUrl);
        dest.writeString(linkedUserId);
        // Writes 0 for null, 1 for true and 2 for false, matching the decoding in the Parcel
        // constructor.
        if (isVerified == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (isVerified ? 1 : 2));
        }
        if (isPrivate == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (isPrivate ? 1 : 2));
        }
        dest.writeString(id);
        dest.writeString(fullName);
        if (hide == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (hide ? 1 : 2));
        }
    }

    /**
     * Leaves both dates at 0 and every other field null.
     */
    public Block() {

    }

    /**
     * Boxed value that may be null when the record was never set or arrived encoded as 0.
     */
    public Boolean getHide() {
        return hide;
    }

    public void setHide(Boolean hide) {
        this.hide = hide;
    }

    public int getEndDate() {
        return endDate;
    }

    public void setEndDate(int endDate) {
        this.endDate = endDate;
    }

    public int getStartDate() {
        return startDate;
    }

    public void setStartDate(int startDate) {
        this.startDate = startDate;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public String getLinkedUserId() {
        return linkedUserId;
    }

    public void setLinkedUserId(String linkedUserId) {
        this.linkedUserId = linkedUserId;
    }

    public Boolean getVerified() {
        return isVerified;
    }

    public void setVerified(Boolean verified) {
        isVerified = verified;
    }

    public Boolean getPrivate() {
        return isPrivate;
    }

    public void setPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }
}
