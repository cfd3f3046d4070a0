// Stand-in for Google+ Person: the profile read from the device account's user data.
package com.google.android.gms.plus.model.people;

public class Person {
	private final Name mName;
	private final String mGender;
	private final String mLanguage;
	private final String mId;
	private final Image mImage;

	public Person(Name name, String gender, String language, String id, Image image) {
		mName = name;
		mGender = gender;
		mLanguage = language;
		mId = id;
		mImage = image;
	}

	public static class Name {
		private final String mGivenName;
		private final String mFamilyName;

		public Name(String givenName, String familyName) {
			mGivenName = givenName;
			mFamilyName = familyName;
		}

		public String getGivenName() {
			return mGivenName;
		}

		public String getFamilyName() {
			return mFamilyName;
		}

		/** The formatted name is "given family", so there is one only when both parts are known. */
		public boolean hasFormatted() {
			return mGivenName != null && mFamilyName != null;
		}

		public String getFormatted() {
			// Joined from the two parts here, whereas the Google+ library returns the profile's
			// own full name.
			return hasFormatted() ? mGivenName + " " + mFamilyName : null;
		}
	}

	public static class Image {
		private final String mUrl;

		public Image(String url) {
			mUrl = url;
		}

		public String getUrl() {
			return mUrl;
		}
	}

	public Name getName() {
		return mName;
	}

	public String getGender() {
		return mGender;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public String getId() {
		return mId;
	}

	public Image getImage() {
		return mImage;
	}
}
