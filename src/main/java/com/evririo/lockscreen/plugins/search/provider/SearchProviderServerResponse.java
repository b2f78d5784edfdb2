/*
 * A Parcelable carrier for a search provider's text fields and its enabled and active flags, so it
 * can travel in a Parcel. writeToParcel writes seven strings and then one two-element boolean
 * array. The Parcel constructor reads them back in that same order, and CREATOR builds instances
 * through that constructor.
 */
package com.evririo.lockscreen.plugins.search.provider;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchProviderServerResponse implements Parcelable {
	private	String mDescription;


    private String providerParams;
    
    private String mIconUrl;
    private String innerIconUrl;
    
    private String autocompleteSdk;
    private String mTitle;
    private String mName;
    private boolean enabled;
    private boolean mIsActive;
    
    
    public SearchProviderServerResponse() {
		super();
	}
    

	/**
	 * The read order must match writeToParcel exactly. A new field has to go in at the same
	 * position in both methods, or every later value shifts.
	 */
	public SearchProviderServerResponse(Parcel parcel) {
		mDescription = parcel.readString();
		providerParams = parcel.readString();
		mIconUrl = parcel.readString();
		innerIconUrl = parcel.readString();
		autocompleteSdk = parcel.readString();
		mTitle = parcel.readString();
		mName = parcel.readString();
		// The length must equal the written array's length; readBooleanArray throws when they
		// differ. Index 0 is enabled and index 1 is mIsActive.
		boolean[] enabledIsActiveArray = new boolean[2];
		parcel.readBooleanArray(enabledIsActiveArray);
		enabled = enabledIsActiveArray[0];
		mIsActive = enabledIsActiveArray[1];
	}


	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDescription);
		dest.writeString(providerParams);
		dest.writeString(mIconUrl);
		dest.writeString(innerIconUrl);
		dest.writeString(autocompleteSdk);
		dest.writeString(mTitle);
		dest.writeString(mName);
		// Both flags go into one array to match the single readBooleanArray in the constructor.
		boolean[] enabledIsActiveArray = new boolean[2];
		enabledIsActiveArray[0] = enabled;
		enabledIsActiveArray[1] = mIsActive;
		dest.writeBooleanArray(enabledIsActiveArray);
	}
	
	/**
	 * Parcelable needs a static field named CREATOR. Both its methods delegate to the helpers
	 * below.
	 */
	public static final Creator<SearchProviderServerResponse> CREATOR = new Creator<SearchProviderServerResponse>() {

		@Override
		public SearchProviderServerResponse createFromParcel(Parcel source) {
			return parseFromParcel(source);
		}

		@Override
		public SearchProviderServerResponse[] newArray(int size) {
			return newTypedArray(size);
		}

		/**
		 * generate a {@link SearchProviderServerResponse} from a {@link Parcel}
		 * 
		 * @param parcel
		 * @return the generated
		 *         {@link SearchProviderServerResponse}
		 */
		public SearchProviderServerResponse parseFromParcel(Parcel parcel) {
			return new SearchProviderServerResponse(parcel);
		}

		/**
		 * generate an array of {@link SearchProviderServerResponse}
		 * 
		 * @param size
		 *            of the array
		 * @return the generated array
		 */
		public SearchProviderServerResponse[] newTypedArray(int size) {
			return new SearchProviderServerResponse[size];
		}

	};

}
