/*
 * Holds the signed-in user's profile as one lazily created shared instance whose fields, inherited
 * from User, are filled through setters; the session code writes them after each session response.
 * Store type strings are mapped to enum values, and a nested subclass builds a store account from
 * its four values.
 */
package com.obtarel.west.lcd.sdk.internal.account;

import com.obtarel.west.lcd.sdk.user.StoreAccount;
import com.obtarel.west.lcd.sdk.user.User;

public final class UserAccount extends User {

	private static UserAccount instance;

	private UserAccount() {
	}

	public static UserAccount getInstance() {
		// The first call creates the instance and every later call returns that same object.
		if(UserAccount.instance == null) {
			UserAccount.instance = new UserAccount();
		}
		return instance;
	}

	public final void setUserId(long userId) {
		this.userId = userId;
	}

	public final void setCountry(String country) {
		this.country = country;
	}

	public final void setRegion(String region) {
		this.region = region;
	}

	public final void setCity(String city) {
		this.city = city;
	}

	public final void setDeveloper(boolean developer) {
		this.developer = developer;
	}

	public final void setStoreAccount(StoreAccount account) {
		this.storeAccount = account;
	}

	public static StoreAccount.StoreType parseStoreType(String type) {
		// Matching is exact and case-sensitive; any other string, or null, yields null, so
		// "google" gives null.
		StoreAccount.StoreType storeType =  null;
		if("GOOGLE".equals(type)) {
			storeType = StoreAccount.StoreType.GOOGLE;
		} else if("AMAZON".equals(type)) {
			storeType = StoreAccount.StoreType.AMAZON;
		} else if("UNITY_EDITOR".equals(type)) {
			storeType = StoreAccount.StoreType.UNITY_EDITOR;
		}

		return storeType;
	}

	public static final class StoreAccountInfo extends StoreAccount {

		public StoreAccountInfo(StoreType type, String userId, String advertisingId, String deviceToken) {
			this.storeType = type;
			this.storeUserId = userId;
			this.advertisingId = advertisingId;
			this.deviceToken = deviceToken;
		}
	}
}
