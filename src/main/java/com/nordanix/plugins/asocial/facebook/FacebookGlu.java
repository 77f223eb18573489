/*
 * Exposes Facebook features as static methods that forward to one shared FacebookImpl, which is
 * kept in a static field alongside the platform environment. Constructing a FacebookGlu fills both
 * fields, so it must happen before any static call; until then the guards treat Facebook as
 * unavailable, and init would dereference a null environment. canUseFacebook guards the lifecycle
 * and login calls, and isLoggedIn, which needs a non-empty access token, guards the calls made for
 * a user. A failed guard makes a call do nothing, log an error or return an empty default.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookGlu {

	private static final Logger sLog = LoggerFactory.getLogger(FacebookGlu.class.getName());

	// Guard API calls.
	private static final boolean sApiEnabled = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);

	private static FacebookImpl sFacebookImpl = null;

	private static ASocialPlatformEnvironment sPlatformEnvironment;


	/**
	 * Each construction replaces both static fields. The newest instance's environment and
	 * callbacks then serve all later static calls, and any earlier FacebookImpl is dropped.
	 */
	public FacebookGlu(ASocialPlatformEnvironment platformEnvironment, FacebookCallbacks callbacks) {

		sLog.trace("FacebookGlu({}, {})", platformEnvironment, callbacks);
		sPlatformEnvironment = platformEnvironment;
		sFacebookImpl = new FacebookImpl();
		sFacebookImpl.setPlatformEnvironmentAndCallbacks(platformEnvironment, callbacks);
	}

	public static void init(final String applicationID) {
		// The work is posted to the current activity's UI thread, so init returns before
		// FacebookImpl.init runs, and the guard is checked only when the runnable executes.
		sPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(canUseFacebook()) {
					sFacebookImpl.init(applicationID);
				}
			}
		});  		
	}

	public static void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if(canUseFacebook()) {
			sFacebookImpl.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void onDestroy()
	{
		if(canUseFacebook()) {
			sFacebookImpl.onDestroy();
		}
	}

	public static void onPause()
	{
		if(canUseFacebook()) {
			sFacebookImpl.onPause();
		}
	}

	public static void onResume() {
		if(canUseFacebook()) {
			sFacebookImpl.onResume();
		}
	}

	/**
	 * Convenience method to quickly check if the user is currently logged in.
	 *
	 * @return true if the user is currently logged in, false otherwise.
	 */
	public static boolean isLoggedIn() {
		// getAccessToken returns an empty string when canUseFacebook fails, so this is false
		// before construction or on older API levels. A null token also counts as logged out.
		String token = getAccessToken();
		return !TextUtils.isEmpty(token);
	}

	public static void post(Map params, boolean promptGatherData) {
		if (isLoggedIn() == false) {
			sLog.error("post() called before init() OR user not logged in.");
			return;
		}

		// Every entry is copied into the Bundle and then removed through the iterator, so the
		// caller's map is empty on return. Keys and values are cast to String, so any other type
		// throws ClassCastException.
		Iterator iterator = params.entrySet().iterator();
		Bundle postParams = new Bundle();

		// iterate through all the parameters received
		while (iterator.hasNext()) {
			Map.Entry pairs = (Map.Entry) iterator.next();

			// add it to the params Bundle
			postParams.putString((String) pairs.getKey(), (String) pairs.getValue());

			// print in the log for debugging
			if (params != null) {
				sLog.debug("Key: {} | Value: {}", pairs.getKey(), pairs.getValue());
			}

			// Remove from the Map.
			iterator.remove();

		}

		sFacebookImpl.post(postParams, promptGatherData);
	}

	public static void requestPermission(String permission) {
		if (isLoggedIn() == false) {
			sLog.error("requestPermission() called before init() OR user not logged in.");
			return;
		}

		sFacebookImpl.requestPermission(permission);
	}

	/**
	 * Checks whether the logged in user has the given permission.
	 *
	 * @return true if the user has the permission, false otherwise or when not logged in.
	 */
	public static boolean hasPermission(String permission) {
		// Returns false, not an error, while logged out, so callers cannot tell that case apart
		// from a missing permission.
		boolean hasPermission = false;

		if (isLoggedIn() == false) {
			sLog.error("hasPermission() called before init() OR user not logged in.");
			return hasPermission;
		}

		hasPermission = sFacebookImpl.hasPermission(permission);

		return hasPermission;
	}

	public static void request(boolean unUsedButUnityNeedsIt, Map params) {
		if (isLoggedIn() == false) {
			sLog.error("request() called before init() OR user not logged in.");
			return;
		}

		// A null map is allowed here and yields an empty Bundle. Otherwise entries are copied and
		// removed from the caller's map, as in post.
		Bundle requestParams = new Bundle();

		if (params != null) {
			Iterator iterator = params.entrySet().iterator();

			// iterate through all the parameters received
			while (iterator.hasNext()) {
				Map.Entry pairs = (Map.Entry) iterator.next();

				requestParams.putString((String) pairs.getKey(), (String) pairs.getValue());

				if (params != null) {
					sLog.debug("Key:" + pairs.getKey() + " | Value:" + pairs.getValue());
				}

				// Remove from the Map.
				iterator.remove();
			}
		}
		sFacebookImpl.request(requestParams);
	}

	public static void login() {
		if (canUseFacebook()) {
			sFacebookImpl.login();
		}
	}

	public static void logout() {
		if (canUseFacebook()) {
			sFacebookImpl.logout();
		}
	}

	public static void onSaveInstanceState(Bundle outState) {
		if(canUseFacebook()) {
			sFacebookImpl.onSaveInstanceState(outState);
		}
	}


	/////////////////////////////////////////////////
	//                  Getters                    //
	/////////////////////////////////////////////////
	public static String getAppID() {
		// The app ID is read only once the user is logged in; before that the empty string is
		// returned.
		String appID = "";

		if (isLoggedIn()) {
			appID = sFacebookImpl.getAppID();
		}

		return appID;
	}

	public static String getAccessToken() {
		String accessToken = "";
		if (canUseFacebook()) {
			accessToken = sFacebookImpl.getAccessToken();
		}
		return accessToken;
	}

	public static String getUserInfo(String infoIdentifier) {
		String userInfo = "";

		if (isLoggedIn()) {
			userInfo = sFacebookImpl.getUserInfo(infoIdentifier);
		}

		return userInfo;
	}

	/**
	 * using this method call you can log a purchase to Facebook.
	 *
	 * @param Price
	 * @param CurrencyCode
	 */
	public static void logPurchase(double Price, String CurrencyCode) {
		// A purchase is forwarded only when the user is logged in and the currency code is
		// non-null and non-empty. Otherwise it is logged as an error and dropped.
		if (isLoggedIn() == false) {
			sLog.error("logPurchase() called before init() OR user not logged in.");
		} else {
			if (TextUtils.isEmpty(CurrencyCode)) {
				sLog.error("Currency code can't be empty");
			} else {
				sFacebookImpl.logPurchase(Price, CurrencyCode);
			}
		}
	}

	public static void postPhoto(String photoFilePath) {
		if (isLoggedIn() == false) {
			sLog.error("postPhoto() called before init() OR user not logged in.");
		} else {
			if (TextUtils.isEmpty(photoFilePath)) {
				sLog.error("Photo file path can't be null or empty.");
			} else {
				sFacebookImpl.postPhoto(new File(photoFilePath));
			}
		}
	}


	public static void sendInvite(final String appLinkUrl, final String previewImageUrl) {
		sFacebookImpl.sendInvite(appLinkUrl, previewImageUrl);
	}

	public static void getFriends()
	{
		// Does nothing while logged out and logs nothing.
		if(isLoggedIn()) {
			sFacebookImpl.getFriends();
		}
	}


	private static boolean canUseFacebook() {
		// Both conditions are needed. The API-level flag is fixed when the class loads, while the
		// instance stays null until a FacebookGlu is constructed.
		return (sApiEnabled) && (sFacebookImpl != null);
	}
}
