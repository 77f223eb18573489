/*
 * Tests the ASocial and FacebookGlu bridge against the Facebook SDK under Robolectric. A single
 * MockWebServer stands in for the Graph API: its dispatcher records each request as "METHOD path
 * body" in RECEIVED and answers by path, with an OAuth error for any request whose path or body
 * contains expired. setUp points the SDK at that server, builds a fresh FacebookGlu bound to a new
 * activity, and then clears RECEIVED. Tests check the messages sent back through Unity.messages(),
 * which carry the "FB" prefix given to UnityFacebookCallbacks.
 */
package com.nordanix.plugins.asocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.WebDialog;
import com.nordanix.fun.LocalHttps;
import com.nordanix.fun.Unity;
import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.unity.UnityFacebookCallbacks;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ASocialTest {
	/** Facebook's servers over HTTPS on 127.0.0.1: what they received, "METHOD path body". */
	private static final MockWebServer FACEBOOK = new MockWebServer();
	/**
	 * The list is synchronized because the dispatcher adds to it from server threads while tests
	 * read it, and iterating it still needs the lock, as in received().
	 */
	private static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<String>());

	static {
		LocalHttps.serve(FACEBOOK, false);
		FACEBOOK.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The first call removes either the version prefix or the query, and the second
				// removes any query left: "/v3.2/me/feed?x=1" becomes "me/feed?x=1" and then
				// "me/feed".
				String path = request.getPath().replaceFirst("^/v[0-9.]+/|\\?.*$", "").replaceFirst("\\?.*$", "");
				String body;
				try {
					// Gzipped bodies are unpacked so that the recorded text can be searched.
					body = request.getBodySize() > 0 && "gzip".equals(request.getHeader("Content-Encoding"))
							? okio.Okio.buffer(new okio.GzipSource(request.getBody())).readUtf8() : request.getBody().readUtf8();
				} catch (java.io.IOException e) {
					throw new AssertionError(e);
				}
				RECEIVED.add(request.getMethod() + " " + path + " " + body);
				// Any request that mentions expired gets the code 190 error, so a test can make a
				// session fail just by its token.
				if (request.getPath().contains("expired") || body.contains("expired")) {
					return new MockResponse().setResponseCode(400).setBody("{\"error\":{\"message\":\"Session expired\",\"type\":\"OAuthException\",\"code\":190}}");
				}
				switch (path) {
				case "me":
					return new MockResponse().setBody("{\"id\":\"42\",\"name\":\"Alice\"}");
				case "me/feed":
					return new MockResponse().setBody("{\"id\":\"42_1\"}");
				case "me/photos":
					return new MockResponse().setBody("{\"id\":\"p1\",\"post_id\":\"42_2\"}");
				case "me/friends":
					// The paging next URL lets the friends test check that the next page is passed
					// on.
					return new MockResponse().setBody("{\"data\":[{\"id\":\"7\",\"name\":\"Bob\"}],\"paging\":{\"next\":\"https://graph/next\"}}");
				default:
					return new MockResponse().setBody("{}");
				}
			}
		});
	}

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		// No Google Play services here: the SDK's wait for the advertising id would never end.
		shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// Sends the SDK's requests to the local server's port.
		FacebookSdk.setFacebookDomain("x@127.0.0.1:" + FACEBOOK.getPort());
		FacebookSdk.setAutoLogAppEventsEnabled(false);
		// The SDK's background work runs on real threads, which the tests wait on with
		// Unity.await.
		FacebookSdk.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		if (FacebookSdk.isInitialized()) {
			// The SDK keeps the current token statically, so a session left by an earlier test
			// would otherwise carry over.
			AccessToken.setCurrentAccessToken(null);
		}
		new FacebookGlu(() -> activity, new UnityFacebookCallbacks("FB"));
		FacebookGlu.init("1234");
		idle();
		// Requests made by init are dropped, so each test sees only its own.
		RECEIVED.clear();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A session that Facebook's login gave. */
	private static AccessToken session(String token, String... permissions) {
		// Only the token, app id, user id and permissions are set, and the other fields are null.
		return new AccessToken(token, "1234", "42", Arrays.asList(permissions), null, null, null, null, null);
	}

	private static String last() {
		return Unity.messages().get(Unity.messages().size() - 1);
	}

	private static boolean received(String prefix) {
		// Iterating a synchronized list needs its lock held.
		synchronized (RECEIVED) {
			for (String r : RECEIVED) {
				if (r.startsWith(prefix)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aSocialForwardsToItsModules() {
		ASocial.Init(true);
		assertTrue(ASocial.DEBUG);
		Bundle bundle = new Bundle();
		ASocial.SetBundleInstance(bundle);
		assertSame(bundle, ASocial.mSavedInstanceState);
		ASocial.onStart();
		ASocial.onResume();
		ASocial.onStop();
		ASocial.onResume();
		ASocial.onActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_OK, null);
		ASocial.onActivityResult(ASocial.RC_SHOW_INBOX, Activity.RESULT_OK, null);
		ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, Activity.RESULT_CANCELED, null);
		ASocial.onActivityResult(12345, Activity.RESULT_OK, null);
		// The PlayGames log shows, in order, the lifecycle calls and the one result that reach it,
		// with -1 being RESULT_OK; the cancelled Facebook result is reported as cancelled.
		assertEquals(Arrays.asList("connect", "disconnect", "connect", "connect", "onActivityResult 10002 -1"), Unity.log("PlayGames"));
		assertEquals(Arrays.asList("FB.onFacebookLoginComplete(cancelled)"), Unity.messages());
	}

	@Test
	public void initStartsTheSdkWithTheAppId() {
		assertTrue(FacebookSdk.isInitialized());
		assertEquals("1234", FacebookSdk.getApplicationId());
	}

	@Test
	public void loginCompletesThroughTheActivityResult() throws Exception {
		assertFalse(FacebookGlu.isLoggedIn());
		FacebookGlu.login();
		// login() starts Facebook's activity for a result, and the test then plays that activity's
		// part.
		Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
		// A result that carries no login data is reported as failed.
		ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, Activity.RESULT_OK, new Intent());
		assertTrue(last(), last().startsWith("FB.onFacebookLoginComplete(failed|"));

		// Facebook's activity returns the session it made for the request.
		Parcelable request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		// Builds, through the SDK's non-public factory method, the success result for the request
		// that the activity was started with.
		Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
				.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
		tokenResult.setAccessible(true);
		Intent result = new Intent().putExtra("com.facebook.LoginFragment:Result",
				(Parcelable) tokenResult.invoke(null, request, session("tok1", "public_profile")));
		ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, Activity.RESULT_OK, result);
		// A successful login also fetches the profile, so the test waits for that before it checks
		// the token.
		Unity.await("FB.onUserInfoRetrievalSuccess()");
		assertTrue(Unity.messages().contains("FB.onFacebookLoginComplete(success)"));
		assertEquals("tok1", FacebookGlu.getAccessToken());
		assertEquals("1234", FacebookGlu.getAppID());
		FacebookGlu.logout();
		assertFalse(FacebookGlu.isLoggedIn());
		// After logout the app id reads as empty.
		assertEquals("", FacebookGlu.getAppID());
	}

	@Test
	public void permissionsComeFromTheSession() {
		assertFalse(FacebookGlu.hasPermission("public_profile"));
		FacebookGlu.requestPermission("email");
		// Without a session, no permission activity is started.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		AccessToken.setCurrentAccessToken(session("tok1", "public_profile"));
		assertTrue(FacebookGlu.hasPermission("public_profile"));
		assertFalse(FacebookGlu.hasPermission("email"));
		// With a session, asking for a permission the session lacks starts Facebook's activity.
		FacebookGlu.requestPermission("publish_actions");
		assertEquals(FacebookActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void postGoesToTheFeed() {
		Map<String, String> params = new HashMap<>();
		params.put("message", "Hi");
		FacebookGlu.post(params, false);
		// Without a session, the post sends nothing.
		assertTrue(RECEIVED.isEmpty());
		AccessToken.setCurrentAccessToken(session("tok1"));
		params.put("message", "Hi");
		FacebookGlu.post(params, false);
		// The success message carries the id from the me/feed response.
		Unity.await("FB.onFacebookPostFeedComplete(success|42_1)");
		assertTrue(received("POST me/feed "));
		// A token that contains expired gets the error response, which is reported as failed.
		AccessToken.setCurrentAccessToken(session("expired"));
		FacebookGlu.post(new HashMap<String, String>(), false);
		Unity.await(() -> last().startsWith("FB.onFacebookPostFeedComplete(failed|"));
	}

	@Test
	public void requestSendsAGameRequest() throws Exception {
		AccessToken.setCurrentAccessToken(session("tok1"));
		Map<String, String> params = new HashMap<>();
		params.put("message", "Play with me");
		FacebookGlu.request(false, params);
		// The user sends the request to two friends in Facebook's dialog.
		WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
		// The dialog's WebView is private, so reflection reads it to check the URL and to answer
		// as the page would.
		java.lang.reflect.Field field = WebDialog.class.getDeclaredField("webView");
		field.setAccessible(true);
		WebView page = (WebView) field.get(dialog);
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("/dialog/apprequests?access_token=tok1"));
		// The redirect lists the recipients as to[0]=7 and to[1]=8, which come back as 7,8 before
		// the completion message.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "fbconnect://success?request=r1&to%5B0%5D=7&to%5B1%5D=8");
		assertEquals(Arrays.asList("FB.onInvitedFriendList(7,8)", "FB.onFacebookRequestComplete(success)"), Unity.messages());
	}

	@Test
	public void userInfoComesFromTheRetrievedProfile() {
		AccessToken.setCurrentAccessToken(session("tok1"));
		// A field reads as empty before any profile has been fetched.
		assertEquals("", FacebookGlu.getUserInfo("name"));
		FacebookGlu.init("1234");
		idle();
		Unity.await("FB.onUserInfoRetrievalSuccess()");
		assertEquals("Alice", FacebookGlu.getUserInfo("name"));
		// With an expired session, init's profile fetch fails.
		AccessToken.setCurrentAccessToken(session("expired"));
		FacebookGlu.init("1234");
		idle();
		Unity.await(() -> last().startsWith("FB.onUserInfoRetrievalFailed("));
	}

	@Test
	public void friendsComeWithTheNextPage() {
		AccessToken.setCurrentAccessToken(session("tok1"));
		FacebookGlu.getFriends();
		// The friend list and the next-page URL come straight from the me/friends response, joined
		// by a pipe.
		Unity.await("FB.onFriendsListRetrieved([{\"id\":\"7\",\"name\":\"Bob\"}]|https://graph/next)");
	}

	@Test
	public void purchaseIsLoggedAsAnAppEvent() {
		AccessToken.setCurrentAccessToken(session("tok1"));
		FacebookGlu.logPurchase(1.99, "");
		FacebookGlu.logPurchase(1.99, "USD");
		// Flushing sends the queued app events to the server now.
		AppEventsLogger.newLogger(activity).flush();
		Unity.await(() -> RECEIVED.toString().contains("fb_mobile_purchase"));
		String events = RECEIVED.toString();
		assertTrue(events, events.contains("1.99"));
		// With at least one purchase event awaited, equal first and last positions mean exactly
		// one was sent, so the call without a currency logged none.
		assertEquals(events.indexOf("fb_mobile_purchase"), events.lastIndexOf("fb_mobile_purchase"));
	}

	@Test
	public void photoIsUploaded() throws Exception {
		AccessToken.setCurrentAccessToken(session("tok1"));
		// An empty path uploads nothing.
		FacebookGlu.postPhoto("");
		File photo = new File(activity.getFilesDir(), "shot.png");
		java.nio.file.Files.write(photo.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		FacebookGlu.postPhoto(photo.getPath());
		Unity.await("FB.onFacebookPostFeedComplete(success|p1)");
		// Only one request reached the server, the upload of the written file.
		assertEquals(1, RECEIVED.size());
		assertTrue(received("POST me/photos "));
	}

	@Test
	public void inviteAnswersThatTheSdkCannotShowIt() {
		// Facebook's SDK 4.38.1 shows no app invite any more.
		FacebookGlu.sendInvite("https://fb.me/app", "https://example.com/preview.png");
		// The completion message is sent with no result.
		assertEquals("FB.onFacebookAppInviteComplete()", last());
	}

	@Test
	public void lifecycleReachesTheSdk() {
		FacebookGlu.onResume();
		FacebookGlu.onPause();
		// Saving state goes through ASocial while the other calls go straight to FacebookGlu.
		ASocial.onSaveInstanceState(new Bundle());
		FacebookGlu.onDestroy();
		// The SDK's install ping goes to the same address: wait for the activation itself.
		Unity.await(() -> RECEIVED.toString().contains("fb_mobile_activate_app"));
	}
}
