/*
 * Country entry with a public code and name, sorted by name and passed between Android components
 * as a Parcelable. writeToParcel writes the code and then the name, and CREATOR reads them back in
 * that same order, so the two must change together.
 */
package feed.reader.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Country implements Parcelable, Comparable {

    public String code;
    public String name;

    /**
     * Plain case-sensitive String ordering; a null name on either side throws
     * NullPointerException.
     */
    public int compareByName(Country country) {
        return this.name.compareTo(country.name);
    }

    /**
     * Casts without a check, so an argument that is not a Country throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByName((Country) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.code);
        parcel.writeString(this.name);
    }

    public static final Creator<Country> CREATOR = new Creator() {

        public Country readCountry(Parcel in) {
            Country Country = new Country();
            Country.code = in.readString();
            Country.name = in.readString();
            return Country;
        }

        public Country[] newCountryArray(int size) {
            return new Country[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return readCountry(in);
        }

        @Override
        public Object[] newArray(int size) {
            return newCountryArray(size);
        }
    };
}
