/*
 * Tests GtSpotifyPlugin against a mock token server for the code flow, and against the
 * SpotifyPlayer catalogue and Robolectric's AudioTrack shadow for playback, checking Unity's
 * messages, the saved session preferences and the player's state. init passes the token server
 * URLs only when the code flow is wanted. login opens the auth view as Unity does and feeds the
 * listener activity a chosen Spotify result, so each test can script success, cancel or error
 * redirects.
 */
package com.nordanix.gtspotifyplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.PlayerBase;
import android.net.Uri;

import com.nordanix.fun.Unity;
import com.spotify.sdk.android.player.SpotifyPlayer;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class GtSpotifyPluginTest {
	/**
	 * A LoginCallback with no text marks success; failures carry text such as Canceled.
	 */
	private static final String LOGGED_IN = "SpotifyMusicAndroid.LoginCallback()";
	private final MockWebServer tokens = new MockWebServer();
	private Activity unity;

	@Before
	public void setUp() {
		unity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = unity;
		// Track 1 lasts 215000 ms, which getTrackDuration reports as 215 seconds.
		SpotifyPlayer.catalogue.put("spotify:track:1", 215000L);
		tokens.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Answers by the form body, read from a clone so takeRequest can still read it
				// later: the code gives an access and a refresh token, the refresh token gives at2
				// with expires_in as a string, and anything else gets only an access token.
				switch (request.getBody().clone().readUtf8()) {
				case "code=abc":
					return new MockResponse().setBody("{\"access_token\":\"at1\",\"expires_in\":3600,\"refresh_token\":\"rt1\"}");
				case "refresh_token=rt0":
					return new MockResponse().setBody("{\"access_token\":\"at2\",\"expires_in\":\"3600\"}");
				default:
					return new MockResponse().setBody("{\"access_token\":\"at1\"}");
				}
			}
		});
	}

	private void init(boolean authCode) {
		GtSpotifyPlugin.init("client1", "nordanix://spotify",
				authCode ? tokens.url("/swap").toString() : "", authCode ? tokens.url("/refresh").toString() : "");
	}

	private static int count(String message) {
		return Collections.frequency(Unity.messages(), message);
	}

	private static String last() {
		return Unity.messages().get(Unity.messages().size() - 1);
	}

	/** Opens the login as Unity does; Spotify's login answers with the result and redirect given. */
	private Uri login(int resultCode, String redirect) {
		GtSpotifyPlugin.spotifyPresentAuthView();
		Intent listener = shadowOf(unity).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(SpotifyLoginListenerActivity.class, listener).setup().get();
		// The listener starts Spotify's login for a result; that intent's data is the authorize
		// URI returned to the caller.
		Intent spotify = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A null redirect sends no data, as when the user backs out.
		shadowOf(activity).receiveResult(spotify, resultCode, redirect == null ? null : new Intent().setData(Uri.parse(redirect)));
		return spotify.getData();
	}

	private void signIn() {
		init(true);
		login(Activity.RESULT_OK, "nordanix://spotify?code=abc");
		Unity.await(LOGGED_IN);
	}

	@Test
	public void initLoadsTheSavedSession() throws Exception {
		GtSpotifyPlugin.destroy();
		assertNull(GtSpotifyPlugin.getInstance());
		assertEquals("SpotifyMusicAndroid.PluginErrorCallback(Trying to access singleton when GtSpotifyPlugin was not initialized. Please call init.)", last());
		// An expiry timestamp of 1 is long past, so renewLogin must use the refresh token rt0.
		GtSpotifyPlugin.getSharedPreferencesEditor().putString("access_token", "old").putLong("token_expiry_ts", 1)
				.putString("refresh_token", "rt0").commit();
		init(true);
		GtSpotifyPlugin.renewLogin();
		Unity.await(LOGGED_IN);
		assertEquals("refresh_token=rt0", tokens.takeRequest().getBody().readUtf8());
		// The string-typed expires_in in that reply still yields a saved session.
		assertEquals("at2", GtSpotifyPlugin.getSharedPreferences().getString("access_token", null));
		assertTrue(GtSpotifyPlugin.isSessionValid());
	}

	@Test
	public void signsInWithACodeOrAToken() {
		init(true);
		Uri authorize = login(Activity.RESULT_CANCELED, null);
		assertEquals("SpotifyMusicAndroid.LoginCallback(Canceled)", last());
		// With the token server URLs given, the authorize URI asks for a code and forces the
		// dialog.
		assertEquals("https://accounts.spotify.com/authorize?client_id=client1&response_type=code"
				+ "&redirect_uri=nordanix%3A%2F%2Fspotify&scope=user-read-private%20streaming&show_dialog=true", authorize.toString());
		signIn();
		assertEquals("rt1", GtSpotifyPlugin.getSharedPreferences().getString("refresh_token", null));
		assertTrue(GtSpotifyPlugin.isLoggedIn());

		init(false);
		// Without token server URLs the redirect fragment carries the token itself, so the login
		// completes with no server call and no wait.
		login(Activity.RESULT_OK, "nordanix://spotify#access_token=t2&token_type=Bearer&expires_in=60");
		assertEquals(2, count(LOGGED_IN));
		assertEquals("t2", GtSpotifyPlugin.getSharedPreferences().getString("access_token", null));
		login(Activity.RESULT_OK, "nordanix://spotify?error=access_denied");
		assertEquals("SpotifyMusicAndroid.LoginCallback(Login error.)", last());
		init(true);
		// code=partial gets the default reply, which holds only an access token, and that login
		// fails after the token request, hence the wait.
		login(Activity.RESULT_OK, "nordanix://spotify?code=partial");
		Unity.await(() -> count("SpotifyMusicAndroid.LoginCallback(Login error.)") == 2);
		// With a blank client ID the auth view fails at once, giving the third Login error.
		GtSpotifyPlugin.init("", "nordanix://spotify", "", "");
		GtSpotifyPlugin.spotifyPresentAuthView();
		assertEquals(3, count("SpotifyMusicAndroid.LoginCallback(Login error.)"));
	}

	@Test
	public void renewLoginReusesAValidSessionAndNeedsARefreshToken() {
		signIn();
		// A still-valid session renews without a token request; the only request made is the code
		// swap.
		GtSpotifyPlugin.renewLogin();
		assertEquals(2, count(LOGGED_IN));
		assertEquals(1, tokens.getRequestCount());
		// With no saved refresh token, renewal has nothing to refresh with and fails.
		GtSpotifyPlugin.getSharedPreferencesEditor().clear().commit();
		init(true);
		GtSpotifyPlugin.renewLogin();
		assertEquals("SpotifyMusicAndroid.LoginCallback(Renew login error.)", last());
	}

	@Test
	public void playbackReachesThePlayer() {
		GtSpotifyPlugin.destroy();
		init(true);
		// Before any login the player does not exist, so these calls report errors instead of
		// callbacks, as the counts below confirm.
		GtSpotifyPlugin.play("spotify:track:1", 1);
		GtSpotifyPlugin.pause();
		GtSpotifyPlugin.resume();
		assertTrue(last(), last().startsWith("SpotifyMusicAndroid.ResumeCallback(GtSpotifyPlugin was not initialized"));
		signIn();
		GtSpotifyPlugin.play("spotify:track:1", 12.5f);
		assertEquals(215f, GtSpotifyPlugin.getTrackDuration(), 0.001f);
		assertEquals(12.5f, GtSpotifyPlugin.getCurrentTrackPosition(), 0.001f);
		GtSpotifyPlugin.pause();
		GtSpotifyPlugin.resume();
		GtSpotifyPlugin.seekTo(30);
		assertEquals(30f, GtSpotifyPlugin.getCurrentTrackPosition(), 0.001f);
		for (String callback : new String[] {"Play", "Pause", "Resume"}) {
			assertEquals(1, count("SpotifyMusicAndroid." + callback + "Callback()"));
		}
	}

	@Test
	public void volumeReachesTheAudioTrack() throws Exception {
		List<AudioTrack> tracks = new ArrayList<>();
		// Collects each AudioTrack that receives PCM data; the first is the player's output.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> tracks.add(track));
		java.lang.reflect.Field volume = PlayerBase.class.getDeclaredField("mLeftVolume");
		volume.setAccessible(true);
		signIn();
		GtSpotifyPlugin.setVolume(0.5f);
		GtSpotifyPlugin.play("spotify:track:1", 0);
		// A volume set before play is applied to the track that play creates, and a later change
		// reaches the live track.
		assertEquals(0.5f, volume.getFloat(tracks.get(0)), 0f);
		GtSpotifyPlugin.setVolume(0.25f);
		assertEquals(0.25f, volume.getFloat(tracks.get(0)), 0f);
	}

	@Test
	public void logOutClearsTheSession() {
		signIn();
		GtSpotifyPlugin.logOut();
		assertEquals("SpotifyMusicAndroid.LogoutCallback(true)", last());
		assertTrue(GtSpotifyPlugin.getSharedPreferences().getAll().isEmpty());
		assertFalse(GtSpotifyPlugin.isLoggedIn());
		// Logging in again after logout works without a new init, and playback works again.
		login(Activity.RESULT_OK, "nordanix://spotify?code=abc");
		Unity.await(() -> count(LOGGED_IN) == 2);
		GtSpotifyPlugin.play("spotify:track:1", 0);
		assertEquals(1, count("SpotifyMusicAndroid.PlayCallback()"));
		init(true);
		GtSpotifyPlugin.logOut();
		assertEquals("SpotifyMusicAndroid.LogoutCallback(false)", last());
		GtSpotifyPlugin.destroy();
		assertNull(GtSpotifyPlugin.getInstance());
	}

	@Test
	public void playerNewsReachesUnity() {
		signIn();
		GtSpotifyPlugin.play("spotify:track:1", 0);
		assertEquals(1, count("SpotifyMusicAndroid.PlaybackEventCallback(PLAY)"));
		// A URI missing from the catalogue makes the player report TRACK_UNAVAILABLE, which
		// reaches Unity both as a streaming error and as a plugin error.
		GtSpotifyPlugin.play("spotify:track:unknown", 0);
		assertEquals(1, count("SpotifyMusicAndroid.StreamingErrorCallback(TRACK_UNAVAILABLE)"));
		assertEquals(1, count("SpotifyMusicAndroid.PluginErrorCallback(Playback error: TRACK_UNAVAILABLE)"));
		GtSpotifyPlugin.getInstance().onConnectionMessage("hello");
		assertEquals("SpotifyMusicAndroid.MessageCallback(hello)", last());
		init(true);
		// A player started with a blank token fails to log in, and the failure wipes the saved
		// session.
		GtSpotifyPlugin.initializeSpotifyPlayer(unity, "", false);
		assertEquals("SpotifyMusicAndroid.LoginCallback(LOGIN_FAILED)", last());
		assertTrue(GtSpotifyPlugin.getSharedPreferences().getAll().isEmpty());
	}
}
