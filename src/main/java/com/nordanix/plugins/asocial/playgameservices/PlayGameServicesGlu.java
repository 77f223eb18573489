/*
 * Keeps one GamesClient for the process, made on first use, and connects or disconnects it as the
 * forwarded activity lifecycle calls arrive.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;
import com.nordanix.plugins.asocial.ASocial;
import com.unity3d.player.UnityPlayer;

/**
 * The Play Games module: keeps the client's connection in step with the activity that ASocial
 * forwards.
 */
public class PlayGameServicesGlu {

	private static GamesClient sClient = null;

	/**
	 * The client is bound to UnityPlayer.currentActivity as it is at the first call, and later
	 * activities reuse the same client.
	 */
	private static GamesClient client() {
		if (sClient == null) {
			sClient = new GamesClient(UnityPlayer.currentActivity);
		}
		return sClient;
	}

	public static void onStart() {
		client().connect();
	}

	public static void onStop() {
		client().disconnect();
	}

	public static void onResume() {
		// Reconnects only if the connection has dropped.
		if (!client().isConnected()) {
			client().connect();
		}
	}

	/**
	 * A sign-in resolution that succeeded connects again; any other result goes to the client.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ASocial.RC_RESOLVE && resultCode == Activity.RESULT_OK) {
			client().connect();
		} else {
			client().onActivityResult(requestCode, resultCode, data);
		}
	}
}
