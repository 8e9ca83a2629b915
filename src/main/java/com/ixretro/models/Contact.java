/*
 * Describes a contact of one of four kinds, built either from a bare type and id or from a matched
 * server user. Equality and hashing both come from a string key joining id, name, username and
 * type, so two contacts match only when all four agree. Usernames for two of the kinds are kept
 * with a leading "@", so the prefix is part of the key as well.
 */
package com.ixretro.models;

import android.net.Uri;
import android.support.annotation.IntDef;

import com.ixretro.api.models.MatchedContactUser;

public class Contact {

    public static final int TYPE_SY = 1;
    public static final int TYPE_PHONE = 2;
    public static final int TYPE_TWITTER = 3;
    public static final int TYPE_FACEBOOK = 4;

    /**
     * Restricts int parameters and fields marked with ContactType to the four constants above,
     * which lint checks.
     */
    @IntDef({TYPE_SY, TYPE_PHONE, TYPE_TWITTER, TYPE_FACEBOOK})
    public @interface ContactType {
    }

    private String mId;
    private String mName;
    private Uri mAvatarUri;
    private String mUsername;
    private String mEmailAddress;
    private String mPhoneNumber;
    @ContactType
    private int mType;
    /**
     * Set only by the second constructor and null for every other contact; final, so it cannot
     * change after construction.
     */
    private final MatchedContactUser mMatchedContactUser;

    public Contact(@ContactType int type, String id) {
        this.mType = type;
        this.mId = id;
        mMatchedContactUser = null;
    }

    public Contact(MatchedContactUser matchedContactUser) {
        // The type must be assigned before setUsername below, because the "@" prefix depends on
        // it; otherwise the default of zero would leave the name unprefixed.
        this.mType = TYPE_SY;
        this.mId = matchedContactUser.getId();
        setName(matchedContactUser.getName());
        setUsername(matchedContactUser.getUsername());
        // Uri.parse throws on a null string, so a matched user must supply an avatar URL.
        setAvatarUri(Uri.parse(matchedContactUser.getAvatar_url()));
        this.mMatchedContactUser = matchedContactUser;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Contact setName(String name) {
        this.mName = name;
        return this;
    }

    @ContactType
    public int getType() {
        return mType;
    }

    public String getUsername() {
        return mUsername;
    }

    public Contact setUsername(String username) {
        // Only Twitter and SY contacts get the prefix: for TYPE_TWITTER "bob" becomes "@bob" and
        // "@bob" is kept as is, while for TYPE_PHONE "bob" stays "bob"; a null username is stored
        // as null.
        if (username != null && ((mType == TYPE_TWITTER) || (mType == TYPE_SY))) {
            if (!username.startsWith("@")) {
                mUsername = "@" + username;
            } else {
                mUsername = username;
            }
        } else {
            mUsername = username;
        }
        return this;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public Contact setEmailAddress(String emailAddress) {
        this.mEmailAddress = emailAddress;
        return this;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public Contact setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
        return this;
    }

    public Uri getAvatarUri() {
        return mAvatarUri;
    }

    public Contact setAvatarUri(Uri uri) {
        this.mAvatarUri = uri;
        return this;
    }

    public MatchedContactUser getMatchedContactUser() {
        return mMatchedContactUser;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof Contact) {
            // Two contacts are equal exactly when their unique keys are equal, which stays
            // consistent with hashCode below.
            return ((Contact) o).getUniqueKey().equals(getUniqueKey());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getUniqueKey().hashCode();
    }

    /**
     * Changing name or username after insertion into a hash or set changes the key and the
     * hashCode derived from it.
     */
    public String getUniqueKey() {
        // String concatenation turns a null field into the text "null", so a contact with id "7"
        // and only a type of 2 gives "7_null_null_2".
        return mId + "_" + mName + "_" + mUsername + "_" + mType;
    }
}
