/*
 * Parcelable holder for one string, value, which writeToParcel writes and the Parcel constructor
 * reads back, so CREATOR restores it after a round trip; describeContents reports zero.
 */
package ru.pelraro.mrgservice.internal.mygames;

import android.os.Parcel;
import android.os.Parcelable;

class MyGamesUser implements Parcelable {

    final String value;

    protected MyGamesUser(Parcel in) {
        value = in.readString();
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    public static final Creator<MyGamesUser> CREATOR = new Creator<MyGamesUser>() {
        @Override public MyGamesUser createFromParcel(Parcel in) { return new MyGamesUser(in); }

        @Override public MyGamesUser[] newArray(int size) { return new MyGamesUser[size]; }
    };
}
