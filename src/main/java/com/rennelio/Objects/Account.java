/*
 * Account is an Android Parcelable model of a connected social-network account: identity strings,
 * profile picture links, a session token, tri-state flags, follow and media counts, story-hiders
 * check state, a nested IpInfo and a BigInteger pk. The Parcel constructor and writeToParcel must
 * list the same fields in the same order, because a Parcel has no field names and is read purely
 * by position. CREATOR calls the Parcel constructor when the platform rebuilds an instance from a
 * Parcel, for example when it is passed between components. The getters and setters only store and
 * return values; nothing links the camelCase and snake_case pairs of fields.
 */
package com.rennelio.Objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigInteger;

public class Account implements Parcelable {

    /**
     * Kept as BigInteger, which has no Parcel primitive, so it travels through Java serialization
     * as the last item in the stream.
     */
    private BigInteger pk;

    private String profilePicUrlBackup;

    private Boolean isNotificationTokenRenewalRequired;

    /**
     * Separate from profilePicUrl, just as full_name is separate from fullName and each is_ flag
     * is separate from its camelCase twin; both members of a pair are parcelled on their own and
     * no code here copies one into the other.
     */
    private String profile_pic_url;

    private String full_name;

    private String valKey;

    private Boolean skip;

    private String id;

    private String username;

    private String fullName;

    private String token;

    private String profilePicUrl;

    private String _id;

    private Boolean isPrivate;

    private Boolean isVerified;

    private Boolean is_private;

    private Boolean is_verified;

    private Boolean isBusiness;

    private Boolean is_business;

    private Boolean isReconnectNeeded;

    private Boolean checked;

    private Boolean hideMe;

    private String loginCode;

    /**
     * Primitive, so unlike the Boolean flags it has no null state and defaults to false on a new
     * Account().
     */
    private boolean isStoryHidersCheckCompleted;

    private Boolean isLast;

    private Boolean blur;

    private String lastStoryHidersTask;

    /**
     * Plain int with no unit or range enforced here; it round-trips through writeInt/readInt
     * unchanged.
     */
    private int lastStoryHidersCheck;

    private boolean autoRenewStoryHiders;

    private IpInfo ipInfo;

    private String countryCode;

    private int followCount;

    private int followerCount;

    private int mediaCount;



    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering, adding or removing
     * a read without the matching write shifts every later value onto the wrong field.
     */
    protected Account(Parcel in) {
        username = in.readString();
        profilePicUrl = in.readString();
        profile_pic_url = in.readString();
        id = in.readString();
        fullName = in.readString();
        full_name = in.readString();
        profilePicUrlBackup = in.readString();
        token = in.readString();
        valKey = in.readString();
        // Nullable booleans: 0 = null, 1 = true, 2 = false
        byte tmpSkip = in.readByte();
        // Byte 0 gives null, 1 gives true, and any other value gives false, so a written 2 comes
        // back as Boolean.FALSE. The same decoding repeats for each nullable flag below.
        skip = tmpSkip == 0 ? null : tmpSkip == 1;
        byte tmpHideMe = in.readByte();
        hideMe = tmpHideMe == 0 ? null : tmpHideMe == 1;
        byte tmpIsPrivate = in.readByte();
        isPrivate = tmpIsPrivate == 0 ? null : tmpIsPrivate == 1;
        byte tmpIs_private = in.readByte();
        is_private = tmpIs_private == 0 ? null : tmpIs_private == 1;
        byte tmpIsVerified = in.readByte();
        isVerified = tmpIsVerified == 0 ? null : tmpIsVerified == 1;
        byte tmpIs_verified = in.readByte();
        is_verified = tmpIs_verified == 0 ? null : tmpIs_verified == 1;
        byte tmpIsLast = in.readByte();
        isLast = tmpIsLast == 0 ? null : tmpIsLast == 1;
        byte tmpBlur = in.readByte();
        blur = tmpBlur == 0 ? null : tmpBlur == 1;
        byte tmpIsBusiness = in.readByte();
        isBusiness = tmpIsBusiness == 0 ? null : tmpIsBusiness == 1;
        byte tmpIs_business = in.readByte();
        is_business = tmpIs_business == 0 ? null : tmpIs_business == 1;
        byte tmpIsReconnectNeeded = in.readByte();
        isReconnectNeeded = tmpIsReconnectNeeded == 0 ? null : tmpIsReconnectNeeded == 1;
        byte tmpChecked = in.readByte();
        checked = tmpChecked == 0 ? null : tmpChecked == 1;
        byte tmpIsNotificationTokenRenewalRequired = in.readByte();
        isNotificationTokenRenewalRequired = tmpIsNotificationTokenRenewalRequired == 0 ? null : tmpIsNotificationTokenRenewalRequired == 1;
        // Decoded as two-state: any nonzero byte is true, matching the 1/0 write for this
        // primitive field.
        isStoryHidersCheckCompleted = in.readByte() != 0;
        followCount = in.readInt();
        followerCount = in.readInt();
        mediaCount = in.readInt();
        loginCode = in.readString();
        _id = in.readString();
        lastStoryHidersTask = in.readString();
        lastStoryHidersCheck = in.readInt();
        autoRenewStoryHiders = in.readByte() != 0;
        // Passing IpInfo's own class loader lets the Parcel find IpInfo's CREATOR when rebuilding
        // the nested object.
        ipInfo = in.readParcelable(IpInfo.class.getClassLoader());
        countryCode = in.readString();
        // The cast holds because writeToParcel writes a BigInteger in this slot; a null pk is
        // written and read back as null.
        pk = (BigInteger) in.readSerializable();
    }

    /**
     * Writes the eight-byte-free stream in this order: nine strings, thirteen tri-state bytes, one
     * two-state byte, three ints, three strings, an int, a two-state byte, the nested IpInfo, a
     * string and the serialized pk.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(username);
        dest.writeString(profilePicUrl);
        dest.writeString(profile_pic_url);
        dest.writeString(id);
        dest.writeString(fullName);
        dest.writeString(full_name);
        dest.writeString(profilePicUrlBackup);
        dest.writeString(token);
        dest.writeString(valKey);

        // Encodes each nullable flag as one byte so null survives the trip: null writes 0, true
        // writes 1, false writes 2, and the constructor maps these back.
        if (skip == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (skip ? 1 : 2));
        }

        if (hideMe == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (hideMe ? 1 : 2));
        }

        if (isPrivate == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (isPrivate ? 1 : 2));
        }

        if (is_private == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (is_private ? 1 : 2));
        }

        if (isVerified == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (isVerified ? 1 : 2));
        }

        if (is_verified == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (is_verified ? 1 : 2));
        }

        if (isLast == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (isLast ? 1 : 2));
        }

        if (blur == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (blur ? 1 : 2));
        }

        if (isBusiness == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (isBusiness ? 1 : 2));
        }

        if (is_business == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (is_business ? 1 : 2));
        }

        if (isReconnectNeeded == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (isReconnectNeeded ? 1 : 2));
        }

        if (checked == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (checked ? 1 : 2));
        }

        if (isNotificationTokenRenewalRequired == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (isNotificationTokenRenewalRequired ? 1 : 2));
        }

        // Primitive flags use 1 for true and 0 for false, since they have no null state to
        // represent.
        dest.writeByte((byte) (isStoryHidersCheckCompleted ? 1 : 0));

        dest.writeInt(followCount);
        dest.writeInt(followerCount);
        dest.writeInt(mediaCount);
        dest.writeString(loginCode);
        dest.writeString(_id);
        dest.writeString(lastStoryHidersTask);
        dest.writeInt(lastStoryHidersCheck);

        dest.writeByte((byte) (autoRenewStoryHiders ? 1 : 0));

        // Forwards the caller's flags so the nested IpInfo is written under the same write
        // conditions as this Account.
        dest.writeParcelable(ipInfo, flags);
        dest.writeString(countryCode);
        // Must stay in the same slot as the readSerializable call, which is the final read.
        dest.writeSerializable(pk);
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this public static field named CREATOR; the platform uses it to rebuild
     * single instances and typed arrays.
     */
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLastStoryHidersTask() {
        return lastStoryHidersTask;
    }

    public void setLastStoryHidersTask(String lastStoryHidersTask) {
        this.lastStoryHidersTask = lastStoryHidersTask;
    }

    public int getLastStoryHidersCheck() {
        return lastStoryHidersCheck;
    }

    public void setLastStoryHidersCheck(int lastStoryHidersCheck) {
        this.lastStoryHidersCheck = lastStoryHidersCheck;
    }

    public boolean isAutoRenewStoryHiders() {
        return autoRenewStoryHiders;
    }

    public void setAutoRenewStoryHiders(boolean autoRenewStoryHiders) {
        this.autoRenewStoryHiders = autoRenewStoryHiders;
    }

    public IpInfo getIpInfo() {
        return ipInfo;
    }

    public void setIpInfo(IpInfo ipInfo) {
        this.ipInfo = ipInfo;
    }

    /**
     * Leaves every object field null, ints at 0 and primitive booleans false until setters fill
     * them.
     */
    public Account() {
    }

    public String getProfilePicUrlBackup() {
        return profilePicUrlBackup;
    }

    public void setProfilePicUrlBackup(String profilePicUrlBackup) {
        this.profilePicUrlBackup = profilePicUrlBackup;
    }

    /**
     * Returns the boxed value, which may be null; unboxing it directly in a condition throws a
     * NullPointerException when unset.
     */
    public Boolean getNotificationTokenRenewalRequired() {
        return isNotificationTokenRenewalRequired;
    }

    public void setNotificationTokenRenewalRequired(Boolean notificationTokenRenewalRequired) {
        isNotificationTokenRenewalRequired = notificationTokenRenewalRequired;
    }

    public Boolean getSkip() {
        return skip;
    }

    public void setSkip(Boolean skip) {
        this.skip = skip;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getValKey() {
        return valKey;
    }

    public void setValKey(String valKey) {
        this.valKey = valKey;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Reads isPrivate only; the is_private field has its own getter and can hold a different
     * value.
     */
    public Boolean getPrivate() {
        return isPrivate;
    }

    public void setPrivate(Boolean aPrivate) {
        isPrivate = aPrivate;
    }

    public Boolean getVerified() {
        return isVerified;
    }

    public void setVerified(Boolean verified) {
        isVerified = verified;
    }

    public Boolean getBusiness() {
        return isBusiness;
    }

    public void setBusiness(Boolean business) {
        isBusiness = business;
    }

    public Boolean getReconnectNeeded() {
        return isReconnectNeeded;
    }

    public void setReconnectNeeded(Boolean reconnectNeeded) {
        isReconnectNeeded = reconnectNeeded;
    }

    public int getFollowCount() {
        return followCount;
    }

    public void setFollowCount(int followCount) {
        this.followCount = followCount;
    }

    public int getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    public int getMediaCount() {
        return mediaCount;
    }

    public void setMediaCount(int mediaCount) {
        this.mediaCount = mediaCount;
    }

    public Boolean getHideMe() {
        return hideMe;
    }

    public void setHideMe(Boolean hideMe) {
        this.hideMe = hideMe;
    }

    public String getLoginCode() {
        return loginCode;
    }

    public void setLoginCode(String loginCode) {
        this.loginCode = loginCode;
    }

    /**
     * Returns _id, a separate field from the one getId returns.
     */
    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public boolean isStoryHidersCheckCompleted() {
        return isStoryHidersCheckCompleted;
    }

    public void setStoryHidersCheckCompleted(boolean storyHidersCheckCompleted) {
        isStoryHidersCheckCompleted = storyHidersCheckCompleted;
    }

    public Boolean getLast() {
        return isLast;
    }

    public void setLast(Boolean last) {
        isLast = last;
    }

    public Boolean getBlur() {
        return blur;
    }

    public void setBlur(Boolean blur) {
        this.blur = blur;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public void setProfile_pic_url(String profile_pic_url) {
        this.profile_pic_url = profile_pic_url;
    }

    public String getFull_name() {
        return full_name;
    }

    public void setFull_name(String full_name) {
        this.full_name = full_name;
    }

    /**
     * Independent of getPrivate; both may need checking when only one is filled.
     */
    public Boolean getIs_private() {
        return is_private;
    }

    public void setIs_private(Boolean is_private) {
        this.is_private = is_private;
    }

    public Boolean getIs_verified() {
        return is_verified;
    }

    public void setIs_verified(Boolean is_verified) {
        this.is_verified = is_verified;
    }

    public Boolean getIs_business() {
        return is_business;
    }

    public void setIs_business(Boolean is_business) {
        this.is_business = is_business;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    /**
     * May be null on an Account built with the no-arg constructor.
     */
    public BigInteger getPk() {
        return pk;
    }

    public void setPk(BigInteger pk) {
        this.pk = pk;
    }
}
