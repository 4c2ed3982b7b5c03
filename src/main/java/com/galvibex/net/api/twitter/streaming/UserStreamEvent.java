/*
 * Carries one parsed user stream event across a binder as a Parcelable: an event type, the target
 * and source users, and a target object that is a Tweet, a TwitterList or null. The constructors
 * accept only those two target types, and the field is typed Parcelable so writeToParcel can write
 * it without knowing which one it holds. The parcel holds the type's ordinal, then target, source
 * and target object, and the Parcel constructor reads them back in that order.
 */
package com.galvibex.net.api.twitter.streaming;

import android.os.Parcel;
import android.os.Parcelable;

import com.galvibex.model.twitter.Tweet;
import com.galvibex.model.twitter.TwitterList;
import com.galvibex.model.twitter.User;

/**
 * A user stream event with
 * - event type
 * - target user
 * - source user
 * - target_object - optional, the Tweet or list the event relates to
 */
public class UserStreamEvent implements Parcelable {
    private UserStreamEvents eventType;
    private User target;
    private User source;
    private Parcelable targetObject;

    public UserStreamEvent(UserStreamEvents eventType, User target, User source) {
        this.eventType = eventType;
        this.target = target;
        this.source = source;
        this.targetObject = null;
    }

    public UserStreamEvent(UserStreamEvents eventType, User target, User source, Tweet targetObject) {
        this.eventType = eventType;
        this.target = target;
        this.source = source;
        this.targetObject = targetObject;
    }

    public UserStreamEvent(UserStreamEvents eventType, User target, User source, TwitterList targetObject) {
        this.eventType = eventType;
        this.target = target;
        this.source = source;
        this.targetObject = targetObject;
    }

    public static final Creator<UserStreamEvent> CREATOR = new Creator<UserStreamEvent>() {
        @Override
        public UserStreamEvent createFromParcel(Parcel in) {
            return new UserStreamEvent(in);
        }

        @Override
        public UserStreamEvent[] newArray(int size) {
            return new UserStreamEvent[size];
        }
    };

    protected UserStreamEvent(Parcel in) {
        int tmpEventType = in.readInt();
        // -1 stands for a null type; any other value is an ordinal, so both ends need the same
        // constant order in UserStreamEvents.
        this.eventType = tmpEventType == -1 ? null : UserStreamEvents.values()[tmpEventType];
        this.target = in.readParcelable(User.class.getClassLoader());
        this.source = in.readParcelable(User.class.getClassLoader());
        // writeParcelable stores the object's class name, so this reads back either a Tweet or a
        // TwitterList, or null.
        this.targetObject = in.readParcelable(UserStreamEvent.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public UserStreamEvents getEventType() {

        return eventType;
    }

    public User getTarget() {

        return target;
    }

    public User getSource() {

        return source;
    }

    /**
     * Callers cast by event type: UserStream sets a Tweet for favorite, retweet and quote events,
     * a TwitterList for list events, and null otherwise.
     */
    public Object getTargetObject() {

        return targetObject;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Must write the fields in the same order the Parcel constructor reads them.
        parcel.writeInt(this.eventType == null ? -1 : this.eventType.ordinal());
        parcel.writeParcelable(this.target, flags);
        parcel.writeParcelable(this.source, flags);
        parcel.writeParcelable(this.targetObject, flags);
    }
}
