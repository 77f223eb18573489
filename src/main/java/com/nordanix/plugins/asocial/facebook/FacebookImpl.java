/*
 * Drives the Facebook SDK for login, permissions, the user's profile, feed posts, game requests,
 * app invites, friend lists, photo uploads and purchase events, and reports each outcome to the
 * FacebookCallbacks it holds. setPlatformEnvironmentAndCallbacks must run first and init next,
 * because init creates the CallbackManager, the event logger and the login callback that later
 * calls depend on. A successful login, or a session already present at init, starts a Graph
 * request for the profile; the result is cached in mUserInfo for getUserInfo, and logout or an
 * ended session clears it. The host must forward onActivityResult and the lifecycle calls, or
 * login and invite results never arrive.
 */
package com.nordanix.plugins.asocial.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.WebDialog;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Facebook implementation behind FacebookGlu, on the Facebook SDK. Each outcome reaches the
 * FacebookCallbacks it was given.
 */
public class FacebookImpl {

	private static final Logger sLog = LoggerFactory.getLogger(FacebookImpl.class.getName());

	/**
	 * Asked for on every plain login; requestPermission asks for any other permission one at a
	 * time.
	 */
	private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "user_friends");
	/**
	 * The profile fields the user-info request asks for, and so the keys getUserInfo can be
	 * expected to answer.
	 */
	private static final String USER_INFO_FIELDS = "id,name,first_name,last_name,email";

	private ASocialPlatformEnvironment mPlatformEnvironment;
	/**
	 * Every listener reads this when its result arrives, not when it was registered, so replacing
	 * it redirects results still pending.
	 */
	private FacebookCallbacks mCallbacks;
	/**
	 * Null until init; onActivityResult checks for that, and login and invite results reach their
	 * listeners only through it.
	 */
	private CallbackManager mCallbackManager;
	private AccessTokenTracker mAccessTokenTracker;
	/**
	 * Null until init, so logPurchase needs init to have run first.
	 */
	private AppEventsLogger mAppEventsLogger;
	/**
	 * The logged-in user's profile once it has been retrieved.
	 */
	private JSONObject mUserInfo;

	public void setPlatformEnvironmentAndCallbacks(ASocialPlatformEnvironment platformEnvironment, FacebookCallbacks callbacks) {
		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
	}

	public void init(String applicationID) {
		// Needs mPlatformEnvironment already set; the activity supplies the application context
		// and the logger's context.
		Activity activity = mPlatformEnvironment.getCurrentActivity();
		// The ID is set before sdkInitialize so the SDK starts with it.
		FacebookSdk.setApplicationId(applicationID);
		FacebookSdk.sdkInitialize(activity.getApplicationContext());
		mAppEventsLogger = AppEventsLogger.newLogger(activity);
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				// This is reported before the profile request finishes, so getUserInfo still
				// answers "" until onUserInfoRetrievalSuccess follows.
				mCallbacks.onFacebookLoginComplete("success");
				retrieveUserInfo();
			}

			@Override
			public void onCancel() {
				mCallbacks.onFacebookLoginComplete("cancelled");
			}

			@Override
			public void onError(FacebookException error) {
				// One string holding the status word and, after the '|', the exception's text.
				mCallbacks.onFacebookLoginComplete("failed|" + error.toString());
			}
		});
		// The profile belongs to the session: it goes when the session ends.
		mAccessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				// Only an ended session clears the cache; a new token leaves it for the next
				// profile request to overwrite.
				if (currentAccessToken == null) {
					mUserInfo = null;
				}
			}
		};
		// A session restored from an earlier run is already logged in, so its profile is fetched
		// without waiting for a login.
		if (AccessToken.getCurrentAccessToken() != null) {
			retrieveUserInfo();
		}
	}

	/**
	 * Asynchronous: the profile arrives later through the callbacks and uses whichever token is
	 * current when the request is built.
	 */
	private void retrieveUserInfo() {
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject user, GraphResponse response) {
				if (response.getError() != null || user == null) {
					// When the user is missing but no error is set, String.valueOf reports the
					// text "null".
					mCallbacks.onUserInfoRetrievalFailed(String.valueOf(response.getError()));
				} else {
					mUserInfo = user;
					mCallbacks.onUserInfoRetrievalSuccess();
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", USER_INFO_FIELDS);
		request.setParameters(parameters);
		request.executeAsync();
	}

	public void login() {
		// The outcome comes back through the callback registered in init, once onActivityResult is
		// forwarded.
		LoginManager.getInstance().logInWithReadPermissions(mPlatformEnvironment.getCurrentActivity(), READ_PERMISSIONS);
	}

	public void logout() {
		LoginManager.getInstance().logOut();
		// Cleared here at once, so getUserInfo gives "" right after logout without waiting for the
		// token tracker.
		mUserInfo = null;
	}

	public String getAccessToken() {
		AccessToken token = AccessToken.getCurrentAccessToken();
		return (token == null) ? "" : token.getToken();
	}

	public String getAppID() {
		return FacebookSdk.getApplicationId();
	}

	public boolean hasPermission(String permission) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		// False without a session; the name must match exactly, e.g. "user_friends".
		return token != null && token.getPermissions().contains(permission);
	}

	/**
	 * Publish and manage permissions need a login of their own.
	 */
	public void requestPermission(String permission) {
		Activity activity = mPlatformEnvironment.getCurrentActivity();
		// Chosen by prefix: "publish_actions" takes the publish login and "user_friends" the read
		// login; either result reaches the login callback from init, which fetches the profile
		// again on success.
		if (permission.startsWith("publish") || permission.startsWith("manage")) {
			LoginManager.getInstance().logInWithPublishPermissions(activity, Collections.singletonList(permission));
		} else {
			LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList(permission));
		}
	}

	/**
	 * Posts to the user's feed: through the feed dialog when the user is to add to the post,
	 * straight through the Graph API otherwise.
	 */
	public void post(Bundle params, boolean promptGatherData) {
		if (promptGatherData) {
			showDialog("feed", params, new WebDialog.OnCompleteListener() {
				@Override
				public void onComplete(Bundle values, FacebookException error) {
					// Cancellation is tested first because the cancel exception is itself a
					// FacebookException and would otherwise be reported as a failure; a dialog
					// closed without a post_id also counts as cancelled.
					if (error instanceof FacebookOperationCanceledException || (error == null && values.getString("post_id") == null)) {
						mCallbacks.onFacebookPostFeedCancelled();
					} else if (error != null) {
						mCallbacks.onFacebookPostFeedFailed(error);
					} else {
						mCallbacks.onFacebookPostFeedComplete(values.getString("post_id"));
					}
				}
			});
		} else {
			new GraphRequest(AccessToken.getCurrentAccessToken(), "me/feed", params, HttpMethod.POST, postCallback()).executeAsync();
		}
	}

	/**
	 * Feed posts and photo uploads share this; optString gives "" when the reply has no id.
	 */
	private GraphRequest.Callback postCallback() {
		return new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					mCallbacks.onFacebookPostFeedFailed(response.getError().getException());
				} else {
					mCallbacks.onFacebookPostFeedComplete(response.getJSONObject().optString("id"));
				}
			}
		};
	}

	/**
	 * Sends a game request through the requests dialog; the friends it went to are reported first.
	 */
	public void request(Bundle params) {
		showDialog("apprequests", params, new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error instanceof FacebookOperationCanceledException || (error == null && values.getString("request") == null)) {
					mCallbacks.onFacebookRequestCancelled();
				} else if (error != null) {
					mCallbacks.onFacebookRequestFailed(error);
				} else {
					List<String> to = new ArrayList<String>();
					// Recipients come as to[0], to[1] and so on, and the loop stops at the first
					// missing index, so keys to[0] and to[1] give two ids.
					for (int i = 0; values.containsKey("to[" + i + "]"); i++) {
						to.add(values.getString("to[" + i + "]"));
					}
					// The recipients are reported before the completion, so they are known by the
					// time onFacebookRequestComplete arrives.
					mCallbacks.onInvitedFriendList(to.toArray(new String[to.size()]));
					mCallbacks.onFacebookRequestComplete();
				}
			}
		});
	}

	private void showDialog(String action, Bundle params, WebDialog.OnCompleteListener listener) {
		// Each dialog is built on the activity current at call time.
		new WebDialog.Builder(mPlatformEnvironment.getCurrentActivity(), action, params)
				.setOnCompleteListener(listener)
				.build()
				.show();
	}

	/**
	 * Answers from the logged-in user's profile once it has been retrieved; "" until then.
	 */
	public String getUserInfo(String infoIdentifier) {
		return (mUserInfo == null) ? "" : mUserInfo.optString(infoIdentifier, "");
	}

	/**
	 * Gives the friends who play the game, with the address of the next page ("" on the last).
	 */
	public void getFriends() {
		// No parameters are sent, so the server's default fields and page size apply; on error
		// nothing reaches the callbacks and the error is only logged.
		new GraphRequest(AccessToken.getCurrentAccessToken(), "me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (response.getError() != null) {
					sLog.error("Friends request failed: {}", response.getError());
					return;
				}
				JSONObject json = response.getJSONObject();
				JSONArray friends = json.optJSONArray("data");
				JSONObject paging = json.optJSONObject("paging");
				// A reply without data or paging still gives an empty array and "" for the next
				// page.
				mCallbacks.onFriendsListRetrieved((friends == null) ? new JSONArray() : friends,
						(paging == null) ? "" : paging.optString("next", ""));
			}
		}).executeAsync();
	}

	public void logPurchase(double price, String currency) {
		// BigDecimal.valueOf goes through the double's string form, so 0.99 stays 0.99;
		// Currency.getInstance throws IllegalArgumentException for anything that is not an ISO
		// 4217 code such as "USD".
		mAppEventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
	}

	/**
	 * Uploads the photo to the user's photos; its outcome reaches the post callbacks.
	 */
	public void postPhoto(File photo) {
		try {
			// newUploadPhotoRequest throws FileNotFoundException when the file cannot be opened,
			// and that is reported like any failed post.
			GraphRequest.newUploadPhotoRequest(AccessToken.getCurrentAccessToken(), "me/photos", photo, null, null, postCallback()).executeAsync();
		} catch (FileNotFoundException e) {
			mCallbacks.onFacebookPostFeedFailed(e);
		}
	}

	/**
	 * Where the SDK can show no app invite, the invite fails at once.
	 */
	public void sendInvite(String appLinkUrl, String previewImageUrl) {
		if (!AppInviteDialog.canShow()) {
			sLog.error("App invites cannot be shown");
			mCallbacks.onFacebookAppInviteComplete(false);
			return;
		}
		AppInviteDialog dialog = new AppInviteDialog(mPlatformEnvironment.getCurrentActivity());
		// Registered on the same CallbackManager as login, so the result arrives only through a
		// forwarded onActivityResult.
		dialog.registerCallback(mCallbackManager, new FacebookCallback<AppInviteDialog.Result>() {
			@Override
			public void onSuccess(AppInviteDialog.Result result) {
				mCallbacks.onFacebookAppInviteComplete(true);
			}

			@Override
			public void onCancel() {
				mCallbacks.onFacebookAppInviteComplete(false);
			}

			@Override
			public void onError(FacebookException error) {
				sLog.error("App invite failed", error);
				mCallbacks.onFacebookAppInviteComplete(false);
			}
		});
		dialog.show(new AppInviteContent.Builder()
				.setApplinkUrl(appLinkUrl)
				.setPreviewImageUrl(previewImageUrl)
				.build());
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The SDK keeps its session itself, so it wants nothing from the saved state.
	 */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
		AppEventsLogger.deactivateApp(mPlatformEnvironment.getCurrentActivity());
	}

	public void onResume() {
		AppEventsLogger.activateApp(mPlatformEnvironment.getCurrentActivity());
	}

	/**
	 * Stops following the session, and sends the app events still held.
	 */
	public void onDestroy() {
		// Both checks let onDestroy run even when init never did.
		if (mAccessTokenTracker != null) {
			mAccessTokenTracker.stopTracking();
		}
		if (mAppEventsLogger != null) {
			mAppEventsLogger.flush();
		}
	}
}
