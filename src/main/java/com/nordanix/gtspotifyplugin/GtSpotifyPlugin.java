package com.nordanix.gtspotifyplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Error;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.PlaybackState;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton bridge between Unity and the Spotify player. Results go back to Unity as messages
 * named by the *_CALLBACK_NAME constants. For login, play, pause and resume, an empty value means
 * success and any other text is the error.
 */
public class GtSpotifyPlugin implements ConnectionStateCallback,
		Player.NotificationCallback {
	// Strings to uniquely identify each callback
	public static final String MESSAGE_GO_TARGET = "SpotifyMusicAndroid";
	/**
	 * Each name is the method Unity calls on the MESSAGE_GO_TARGET game object, so renaming one
	 * breaks the matching Unity handler.
	 */
	public static final String LOGIN_CALLBACK_NAME = "LoginCallback";
	public static final String PLAY_CALLBACK_NAME = "PlayCallback";
	public static final String RESUME_CALLBACK_NAME = "ResumeCallback";
	public static final String PAUSE_CALLBACK_NAME = "PauseCallback";
	public static final String MESSAGE_CALLBACK_NAME = "MessageCallback";
	public static final String LOGOUT_CALLBACK_NAME = "LogoutCallback";
	public static final String PLAYBACKEVENT_CALLBACK_NAME = "PlaybackEventCallback";
	public static final String STREAMINGERROR_CALLBACK_NAME = "StreamingErrorCallback";
	public static final String PLUGIN_ERROR_CALLBACK_NAME = "PluginErrorCallback";
	
	public static final String LOGGER_TAG = "GtSpotifyPlugin";
	
	/**
	 * logOut clears this whole preferences file, so any key stored here is lost on logout.
	 */
	public static final String SHARED_PREFS_KEY = "GtSpotifyPluginSession";
	public static final String ACCESS_TOKEN_KEY = "access_token";
	/**
	 * Only read from the refresh response. The derived absolute expiry is what gets saved, under
	 * TOKEN_EXPIRY_TS.
	 */
	public static final String EXPIRES_IN_KEY = "expires_in";
	public static final String TOKEN_EXPIRY_TS = "token_expiry_ts";
	public static final String REFRESH_TOKEN_KEY = "refresh_token";
	
	/**
	 * Singleton instance of GtSpotifyPlugin
	 */
	private static GtSpotifyPlugin instance = null;

	/**
	 * Stays null until Spotify.getPlayer reports the player initialized. While it is null, play,
	 * pause and resume report an error and seekTo does nothing.
	 */
	private SpotifyPlayer player = null;
	
	/**
	 * Expiry timestamp (in seconds) for the latest access token
	 */
	private long tokenExpiryTs = 0;
	
	/**
	 * Latest refresh token fetched
	 */
	private String refreshToken = null;
	
	/**
	 * Latest access token fetched
	 */
	private String lastAccessToken = null;

	private GtAudioTrackController audioTrackController = null;
	
	private RequestQueue requestQueue = null;
	
	/**
	 * Spotify developer Client ID
	 */
	public final String clientId;
	
	/**
	 * Url to get access and refresh tokens
	 */
	public final String tokenSwapUrl;
	
	/**
	 * Url to get new access tokens using the current refresh token
	 */
	public final String tokenRefreshUrl;
	
	/**
	 * Redirect url that Spotify uses to return authentication info after login 
	 */
	public final String redirectUrl;

    // Private constructor
    private GtSpotifyPlugin(String clientId, String redirectUrl, String tokenSwapUrl, String tokenRefreshUrl) {
		super();
		this.clientId = clientId;
		this.redirectUrl = redirectUrl;
		this.tokenSwapUrl = tokenSwapUrl;
		this.tokenRefreshUrl = tokenRefreshUrl;
		
		// Needs UnityPlayer.currentActivity to be set when init runs.
		requestQueue = Volley.newRequestQueue(UnityPlayer.currentActivity);
		
		// Get any saved login data
		SharedPreferences sharedPref = getSharedPreferences();
		// Defaults are "" and 0, so with nothing saved the session counts as expired and
		// renewLogin finds no refresh token.
		lastAccessToken = sharedPref.getString(ACCESS_TOKEN_KEY, "");
		tokenExpiryTs = sharedPref.getLong(TOKEN_EXPIRY_TS, 0);
		refreshToken = sharedPref.getString(REFRESH_TOKEN_KEY, "");
		
		// Created once per plugin and handed to every player built, so setVolume works even before
		// a player exists.
		audioTrackController = new GtAudioTrackController();
    }

    /**
     * Gets the GtSpotifyPlugin instance.
     * Note: Before calling getInstance,
     * {@link GtSpotifyPlugin#init init} needs to be called first.
     * 
     * @return GtSpotifyPlugin instance
     */
    public static GtSpotifyPlugin getInstance() {
       // No instance is created here. Callers get null unless init has run.
       if (instance == null) {
    	   LogPluginError("Trying to access singleton when GtSpotifyPlugin was not initialized. Please call init.", null);
       } 
       return instance;
       
    }
    
    /**
     * Initializes the plugin. This should be called before calling
     * {@link GtSpotifyPlugin#getInstance getInstance},
     * or {@link GtSpotifyPlugin#spotifyPresentAuthView spotifyPresentAuthView},
     * or any other methods. 
     * @param clientId - Spotify developer Client ID
     * @param redirectUrl - Redirect url that Spotify uses to return authentication info after login
     * @param tokenSwapUrl - Url to get access and refresh tokens
     * @param tokenRefreshUrl - Url to get new access tokens using the current refresh token
     */
    public static void init(String clientId, String redirectUrl, String tokenSwapUrl, String tokenRefreshUrl) {
    	// Replaces any earlier instance, which is destroyed first. The new one starts with no player
    	// and reloads the saved tokens from preferences.
    	destroy();
    	instance = new GtSpotifyPlugin(clientId, redirectUrl, tokenSwapUrl, tokenRefreshUrl);
    }

    /**
     * Gets a static Volley Request Queue.
     * 
     * @return VolleyRequestQueue
     */
    public static RequestQueue getVolleyRequestQueue(){
    	// Throws if init has not run, since getInstance then returns null.
    	return getInstance().requestQueue;
    }
    
    public void setRefreshToken(String refreshToken) {
    		this.refreshToken = refreshToken;
    		// commit writes synchronously, so the token is on disk before this returns.
    		getSharedPreferencesEditor().putString(REFRESH_TOKEN_KEY, refreshToken).commit();
    }
    
    public static SharedPreferences getSharedPreferences() {
    	return UnityPlayer.currentActivity.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
    }
    
    public static SharedPreferences.Editor getSharedPreferencesEditor() {
    	return getSharedPreferences().edit();
    }
    
    public void saveAccessToken(String accessToken, int validDurationInSeconds) {
		this.lastAccessToken = accessToken;
		// Stored as an absolute time in seconds: at 1,000,000 s with 3600 s validity, the expiry
		// is 1,003,600.
		this.tokenExpiryTs = System.currentTimeMillis()/1000 + validDurationInSeconds;
		getSharedPreferencesEditor()
		.putString(ACCESS_TOKEN_KEY, accessToken)
		.putLong(TOKEN_EXPIRY_TS, tokenExpiryTs)
		.commit();
	}
    
    /**
     * Returns true if using authorization code (token swap) flow,
     * otherwise returns false if using implicit grant flow.
     * 
     * @return
     */
    public static boolean shouldUseAuthCode() {
    	// Empty strings count as unset. Both URLs are needed for the refresh path in renewLogin.
    	return instance != null &&
    			!TextUtils.isEmpty(instance.tokenSwapUrl) &&
    			!TextUtils.isEmpty(instance.tokenRefreshUrl);
    }
    
    /**
     * Opens a web page for Spotify login.
     */
    public static void spotifyPresentAuthView() {

        // Besides the plugin error message, Unity gets "Login error." on the login callback.
        if (instance == null || TextUtils.isEmpty(instance.clientId) || TextUtils.isEmpty(instance.redirectUrl)) {
        	LogPluginError("Client id or redirect url not specified or is empty!", null);
			SendMessageToUnity(LOGIN_CALLBACK_NAME, "Login error.");
        } else {
        	Intent intent = new Intent(UnityPlayer.currentActivity, SpotifyLoginListenerActivity.class);
			UnityPlayer.currentActivity.startActivity(intent);
        }
    }
    
    /**
     * Returns true if current spotify player is logged in.
     * @return isLoggedIn
     */
    public static boolean isLoggedIn() {
    	return instance != null && instance.player != null && instance.player.isLoggedIn();
    }
    
    /**
     * Expiry is exclusive: with an expiry of 1,003,600, the session is already invalid at second
     * 1,003,600. A player login is also required, so saved tokens alone never count.
     */
    public static boolean isSessionValid() {
    	return isLoggedIn() &&
    			System.currentTimeMillis()/1000 < instance.tokenExpiryTs &&
    			(!TextUtils.isEmpty(instance.lastAccessToken));
    }
    
    /**
     * Renews login without having to present the auth view, using the
     * previously fetched access token if still valid, otherwise the refresh token (auth code).
     * Note: This should ideally be used after {@link GtSpotifyPlugin#spotifyPresentAuthView spotifyPresentAuthView}
     * has been called at least once.
     */
    public static void renewLogin() {
    	// isSessionValid implies a non-null instance and player, so the null check below is only
    	// reached when it is false. A still-valid token is reused and success is reported at once,
    	// without a network call.
    	if (isSessionValid()) {
    		// Don't need to renew access token if it is still valid.
    		instance.player.login(instance.lastAccessToken);
    		instance.onLoggedIn();
    	} else if (instance == null) {
    		LogPluginError("GtSpotifyPlugin was not initialized or was already destroyed.", null);
    		SendMessageToUnity(LOGIN_CALLBACK_NAME, "Renew login error.");
    	} else if (!shouldUseAuthCode()) {
    		LogPluginError("Not configured to use auth code. Please set the tokenSwapUrl and tokenRefreshUrl.", null);
    		SendMessageToUnity(LOGIN_CALLBACK_NAME, "Renew login error.");
    	} else if (TextUtils.isEmpty(instance.refreshToken)) {
    		// Saved data is wiped before the error is reported, and logOut may also send its own
    		// logout message.
    		logOut();
    		LogPluginError("Refresh token was not set. Please log in using presentAuthView again.", null);
    		SendMessageToUnity(LOGIN_CALLBACK_NAME, "Renew login error.");
    	} else {
    		final byte[] bodyData;
    		try {
    			// The stored token is appended as-is, without URL encoding.
    			bodyData = ("refresh_token=" + instance.refreshToken).getBytes("UTF-8");
    		} catch (UnsupportedEncodingException uee) {
    			LogPluginError("UnsupportedEncodingException on refreshing token: ", uee);
    			SendMessageToUnity(LOGIN_CALLBACK_NAME, "Renew login error.");
    			return;
    		}
    		// No JSON body is passed; the overrides below send the form body instead. The reply
    		// must still parse as a JSON object.
    		final JsonObjectRequest refreshTokenRequest = new JsonObjectRequest(Request.Method.POST,
    				instance.tokenRefreshUrl, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							// The plugin may have been destroyed while the request was in flight.
							// In that case no login message is sent.
							if (instance == null) {
								LogPluginError("GtSpotifyPlugin was not initialized or was already destroyed.", null);
							} else  {
								try {
									// Both keys must be present before either value is read.
									if (!(response.has(ACCESS_TOKEN_KEY) && response.has(EXPIRES_IN_KEY))) {
										// The response body may carry tokens, so it is not logged
										LogPluginError("Returned json for refresh token is in an incorrect format.", null);
										SendMessageToUnity(LOGIN_CALLBACK_NAME, "Renew login error.");
									} else {
										String newAccessToken = response.getString(ACCESS_TOKEN_KEY);
										// Read untyped because expires_in may be a number or a
										// string.
										Object expiresIn = response.get(EXPIRES_IN_KEY);
										
										// On success the player is built with shouldFinishActivity
										// false, because the activity passed is Unity's own.
										if (TextUtils.isEmpty(newAccessToken) || (expiresIn == null)) {
											LogPluginError("Returned json for refresh token has invalid values.", null);
											SendMessageToUnity(LOGIN_CALLBACK_NAME, "Renew login error.");
										} else {
											// Save the new access token
											instance.saveAccessToken(newAccessToken, getExpiresInTime(expiresIn));
											
											// Initialize the spotify player
											initializeSpotifyPlayer(UnityPlayer.currentActivity,
													instance.lastAccessToken, false);
										}
									}
								} catch (JSONException jsone) {
									LogPluginError("JsonException on refreshing access token: ", jsone);
									SendMessageToUnity(LOGIN_CALLBACK_NAME, "Renew login error.");
								}
							}
						}},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							LogPluginError("Error refreshing token.", error);
							SendMessageToUnity(LOGIN_CALLBACK_NAME, "Renew login error.");
						}}) {
	    			
					@Override
					public String getBodyContentType() {
						return "application/x-www-form-urlencoded;charset=UTF-8";
					}
					
					@Override
					public byte[] getBody() {
						return bodyData;
					}
				};
				// Volley sends the request asynchronously, and the listeners above run later on
				// the main thread.
				getVolleyRequestQueue().add(refreshTokenRequest);
    	}
    }
    
    /**
     * Logs out of Spotify, and clears all last saved login data.
     */
    public static void logOut() {
    	// Remove the login data from shared preferences
    	getSharedPreferencesEditor().clear().commit();
    	
    	// Remove in-memory versions
    	if (instance != null) {
	    	// Reset to the same values the constructor uses when nothing is saved.
	    	instance.lastAccessToken = "";
	    	instance.tokenExpiryTs = 0;
	    	instance.refreshToken = "";
	    	
			// Log out of the player
	    	if (instance.player == null) {
	   			// With no player there is nothing to log out, so Unity gets "false" straight away.
	   			// Otherwise the result arrives through onLoggedOut with "true".
	   			Spotify.destroyPlayer(instance);
	   			LogPluginError("GtSpotifyPlugin not initialized or is already destroyed on log out.", null);
	   			SendMessageToUnity(LOGOUT_CALLBACK_NAME, "false");
	   		} else {
	   			instance.player.logout();
	   		}
    	} else {
    		LogPluginError("GtSpotifyPlugin not initialized or is already destroyed on log out.", null);
    		SendMessageToUnity(LOGOUT_CALLBACK_NAME, "false");
    	}
    }
    
    private Metadata.Track getCurrentSongMeta() {
    	Metadata meta = (player == null) ? null : player.getMetadata();
    	return (meta != null) ? meta.currentTrack : null;
    }
    
    private PlaybackState getCurrentPlaybackState() {
    	return (player == null) ? null : player.getPlaybackState();
    }
    
    /**
     * Gets the duration of the current track.
     * @return the duration (in seconds) of the current track, 0 if there is none.
     */
    public static float getTrackDuration() {
    	Metadata.Track track = (instance == null) ? null : instance.getCurrentSongMeta();   	
    	// Milliseconds to seconds: a durationMs of 215000 gives 215.0.
    	return  (track == null) ? 0.0f : track.durationMs * 0.001f;
    }
    
    /**
     * Gets the current playback position.
     * @return the current position (in seconds) in the current track 
     * playback position, 0 if there is no playback state.
     */
    public static float getCurrentTrackPosition() {
    	PlaybackState state = (instance == null) ? null : instance.getCurrentPlaybackState();   	
    	return (state == null) ? 0.0f : state.positionMs * 0.001f;
    }
    
    /**
     * Plays a song with a URI/URL.
     * 
     * @param url - the URI/URL to the track or playlist
     * @param positionInSeconds - the position in the song to start playing from
     */
    public static void play( final String url, float positionInSeconds ) {
    	if (instance == null || instance.player == null) {
    		String errMsg = "GtSpotifyPlugin was not initialized, or is already destroyed, or the player is not ready yet.";
    		LogPluginError(errMsg, null);
    		SendMessageToUnity(PLAY_CALLBACK_NAME, errMsg);
    	} else if (TextUtils.isEmpty(url)) {
    		String errMsg = "Url cannot be null or empty!";
    		LogPluginError(errMsg, null);
    		SendMessageToUnity(PLAY_CALLBACK_NAME, errMsg);
    	} else {
			// Index 0 starts at the first track of the URI's context. The position is truncated to
			// whole milliseconds, so 12.3456 s becomes 12345 ms.
			instance.player.playUri(new Player.OperationCallback() {
			    @Override
			    public void onSuccess() {
			    		SendMessageToUnity(PLAY_CALLBACK_NAME, "");
			    }
			
			    @Override
			    public void onError(Error error) {
			    		LogPluginError("Play failed: " + error.toString(), null);
			    		SendMessageToUnity(PLAY_CALLBACK_NAME, error.toString());
			    }
			}, url, 0, (int) (positionInSeconds * 1000) );
    	}
    }
    
    /**
     * Pauses the player.
     */
    public static void pause() {
    	if (instance == null || instance.player == null) {
    		String errMsg = "GtSpotifyPlugin was not initialized, or is already destroyed, or the player is not ready yet.";
    		LogPluginError(errMsg, null);
    		SendMessageToUnity(PAUSE_CALLBACK_NAME, errMsg);
    	} else {
			instance.player.pause( new Player.OperationCallback() {
				@Override
			    public void onSuccess() {
					SendMessageToUnity(PAUSE_CALLBACK_NAME, "");
			    }
			
			    @Override
			    public void onError(Error error) {
			    		LogPluginError("Pause failed: " + error.toString(), null);
			    		SendMessageToUnity(PAUSE_CALLBACK_NAME, error.toString());
			    }
			});
    	}
	}
	
    /**
     * Resumes the player after pause.
     */
    public static void resume() {
    	if (instance == null || instance.player == null) {
    		String errMsg = "GtSpotifyPlugin was not initialized, or is already destroyed, or the player is not ready yet.";
    		LogPluginError(errMsg, null);
    		SendMessageToUnity(RESUME_CALLBACK_NAME, errMsg);
    	} else {
			instance.player.resume( new Player.OperationCallback() {
			    @Override
			    public void onSuccess() {
			    		SendMessageToUnity(RESUME_CALLBACK_NAME, "");
			    }
			
			    @Override
			    public void onError(Error error) {
			    		LogPluginError("Resume failed: " + error.toString(), null);
			    		SendMessageToUnity(RESUME_CALLBACK_NAME, error.toString());
			    }
			});
    	}
	}
    
    /**
     * Seeks to a playback position within a track.
     * @param positionInSeconds - The playback position to seek to, in seconds.
     */
    public static void seekTo(float positionInSeconds) {
    	// Does nothing, and reports nothing, until the player exists.
    	if (instance != null && instance.player != null) {
    		int positionInMs = (int) (positionInSeconds * 1000);
    		// With a null callback, the seek result is never reported to Unity.
    		instance.player.seekToPosition(null, positionInMs);
    	}
	}
	
    /**
     * Sets the audio track volume levels to the specified value.
     * 
     * @param volume
     */
    public static void setVolume(float volume) {
    	if (instance != null && instance.audioTrackController != null) {
    	    instance.audioTrackController.setVolume(volume);
    	}
	}
    
    /**
     * Destroys the player and clears the plugin instance.
     */
    public static void destroy() {
    	if (instance != null) {
    		// The player is destroyed before the singleton is cleared, so callbacks arriving
    		// afterwards see a null instance.
    		Spotify.destroyPlayer(instance);
    		instance.player = null;
    		instance.requestQueue.stop();
    	}
    	instance = null;
    }
    
    /**
     * Initializes a {@link SpotifyPlayer player} with the Android SDK,
     * and finishes the given activity.
     * 
     */
    public static void initializeSpotifyPlayer(final Activity activity, String accessToken) {
    	// Finishes the activity by default, so callers passing Unity's own activity should use the
    	// three-argument form.
    	initializeSpotifyPlayer(activity, accessToken, true);
    }
    
    /**
     * Initializes a {@link SpotifyPlayer player} with the Android SDK.
     * This method is also called by {@link GtSpotifyPlugin#renewLogin renewLogin}.
     * 
     * @param activity
     * @param accessToken
     * @param shouldFinishActivity - set to true if you want this activity to finish after initializing the player
     */
    public static void initializeSpotifyPlayer(final Activity activity, String accessToken, final boolean shouldFinishActivity) {    
        if(instance == null) {
    		LogPluginError("GtSpotifyPlugin not initialized or was already destroyed.", null);
    		SendMessageToUnity(LOGIN_CALLBACK_NAME, "Login error.");
    	} else if (instance.player != null) {
    		// An existing player just logs in with the new token. Success is reported at once
    		// rather than from the connection callback.
    		instance.player.login(accessToken);
    		if(shouldFinishActivity)
    			activity.finish();
    		instance.onLoggedIn();
    	} else {
	    	// No login message is sent on this path. Unity hears about login through the
	    	// connection callbacks registered in onInitialized.
	    	Config playerConfig = new Config(activity, accessToken, instance.clientId);
	    	
	        SpotifyPlayer.Builder playerBuilder = new SpotifyPlayer.Builder(playerConfig);
	        playerBuilder.setAudioController(instance.audioTrackController);
	    	
	    	Spotify.getPlayer(playerBuilder, instance, new SpotifyPlayer.InitializationObserver(){
	     	    @Override
	     	    public void onInitialized(SpotifyPlayer player) {
	        		// Reads the singleton at callback time rather than capturing it, so the player
	        		// attaches to whichever instance is current then.
	        		// With no instance (destroyed meanwhile) the player is left unattached.
	        		GtSpotifyPlugin pluginInstance = getInstance();
	        		if (pluginInstance != null) {
		     	        pluginInstance.player = player;
		     	        pluginInstance.player.addConnectionStateCallback(pluginInstance);
		     	        pluginInstance.player.addNotificationCallback(pluginInstance);
	        		}
	     	        // The activity is finished only after the callbacks are registered.
	     	        if(shouldFinishActivity)
	        			activity.finish();
	     	    }
	     	
	     	    @Override
	     	    public void onError(Throwable error) {
	     	    		LogPluginError("Failed to initialize player.", error);
	     	    		SendMessageToUnity(LOGIN_CALLBACK_NAME, "Login error.");
	     	    		// The activity is finished on failure too, so a failed login does not
	     	    		// leave it open.
	     	    		if(shouldFinishActivity)
	        			activity.finish();
	     	    }
	     	});
        }
    }
    
	/**
	 * Sends a message to Unity.
	 * @param callbackName (String)
	 * @param callbackValue (String)
	 */
	public static void SendMessageToUnity(String callbackName, String callbackValue) {
        // Unity calls the method named callbackName on the game object named MESSAGE_GO_TARGET,
        // passing callbackValue as its single string argument.
        UnityPlayer.UnitySendMessage(MESSAGE_GO_TARGET, callbackName, callbackValue);
    }
    
	/**
	 * 
	 * Sends a message with the error message logged to the Android Log and Unity.
	 * @param errMsg
	 */
	public static void LogPluginError(String errMsg, Throwable e) {
    	Log.e(LOGGER_TAG, errMsg, e);
    	// Unity receives the message followed directly by the throwable's toString(), with no
    	// separator added.
    	SendMessageToUnity(PLUGIN_ERROR_CALLBACK_NAME, errMsg + ((e == null) ? "" : e.toString()));
    }
	
	/**
	 * Parses expires_in as seconds. 3600 and "3600" both give 3600, while 3600.0 or null fail the
	 * parse and fall back to 3600.
	 */
	public static int getExpiresInTime(Object expiresIn) {
		int expiresInTime = 0;
		try {
			// The value may arrive as a JSON number or as a string
			expiresInTime = Integer.parseInt(String.valueOf(expiresIn));
		} catch (Exception e) { 
			LogPluginError("Error parsing expiry time. Defaulting to 3600s.", e);
			expiresInTime = 3600;
		}
		return expiresInTime;
	}
	
	@Override
	public void onPlaybackEvent(PlayerEvent playerEvent) {
		// Event names are forwarded to Unity unchanged.
		Log.i(LOGGER_TAG, "Playback event: " + playerEvent.name());
		 SendMessageToUnity(PLAYBACKEVENT_CALLBACK_NAME, playerEvent.name());
	}

	@Override
	public void onPlaybackError(Error error) {
		// Unity receives two messages: the plugin error from LogPluginError and this streaming
		// error.
		LogPluginError("Playback error: " + error.name(), null);
		 SendMessageToUnity(STREAMINGERROR_CALLBACK_NAME, error.name());
	}

	@Override
	public void onLoggedIn() {
		SendMessageToUnity(LOGIN_CALLBACK_NAME, "");
	}

	@Override
	public void onLoggedOut() {
		if (instance != null) {
			Spotify.destroyPlayer(instance);
			instance.player = null;
		}
		// Unity gets "true" here, while logOut sends "false" when there was no player.
		SendMessageToUnity(LOGOUT_CALLBACK_NAME, "true");
	}

	@Override
	public void onLoginFailed(Error error) {
		// A failed login wipes the saved tokens first, so the next renewLogin cannot use the
		// refresh token.
		logOut();
		String errorStr = error.name();
		LogPluginError("Spotify player login error: " + errorStr, null);
		SendMessageToUnity(LOGIN_CALLBACK_NAME, errorStr);
	}

	@Override
	public void onTemporaryError() {
		// Logged only; Unity is not told.
		Log.e(LOGGER_TAG, "Temporary error occurred");
	}

	@Override
	public void onConnectionMessage(String message) {
		SendMessageToUnity(MESSAGE_CALLBACK_NAME, message);
	}

}
