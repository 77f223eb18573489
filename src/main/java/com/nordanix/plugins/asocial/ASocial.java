/*
 * Acts as the single entry point for activity lifecycle and result calls, passing each one on to
 * the Play Game Services and Facebook modules through static methods. Init sets the shared DEBUG
 * flag. The request-code constants let onActivityResult choose which module gets a result. All
 * state lives in static fields, so every caller sees the same DEBUG value and the same saved
 * Bundle.
 */
package com.nordanix.plugins.asocial;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards activity lifecycle and result calls to the social network API modules.
 * It also keeps a Bundle instance that other classes can share.
 */
public class ASocial {

	private static final Logger sLog = LoggerFactory.getLogger(ASocial.class.getName());

	public static boolean DEBUG = false;

	public static void Init(boolean debug) {

		// DEBUG turns on when the caller asks for it or when a .gludebug file exists at the root
		// of external storage, so creating that file on a device is enough to enable it.
		DEBUG = debug || new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists();

		sLog.info("ASocial Version: 6.4.2-SNAPSHOT+20171204-175949.p");
	}

	public final static String SHAREDPREF_NAME = "asocial";

	// Constants for onActivityForResults
	public final static int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 32665;
	public final static int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 = 64206;
	public final static int FACEBOOK_APPINVITE_ACTIVITY_RESULT_CODE = 64213;

	public final static int RC_RESOLVE = 9001;
	public final static int RC_UNUSED = 9002;
	public final static int RC_SELECT_PLAYERS = 10000;
	public final static int RC_CHOOSE_MATCH = 10001;
	public final static int RC_SHOW_INBOX = 10002;
	public final static int RC_SEND_GIFT_CODE = 10003;
	public final static int RC_SEND_REQUEST_CODE = 10004;

	/**
	 * Stays null until SetBundleInstance runs. Because the field is static, the last Bundle set
	 * stays visible to every class until it is replaced.
	 */
	public static Bundle mSavedInstanceState = null;

	// Allow sharing Bundle instance with other classes.
	public static void SetBundleInstance(Bundle _savedInstanceState) {
		mSavedInstanceState = _savedInstanceState;
	}


	public static void onStart() {
		PlayGameServicesGlu.onStart();
	}

	public static void onStop() {
		PlayGameServicesGlu.onStop();
	}

	public static void onResume() {
		PlayGameServicesGlu.onResume();

	}

	/**
	 * Routing uses the request code alone. For example, 9001 goes to PlayGameServicesGlu and 64206
	 * goes to FacebookGlu. Any code outside both sets is dropped silently, and resultCode and data
	 * pass through unchanged.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RC_RESOLVE:
		case RC_UNUSED:
		case RC_SELECT_PLAYERS:
		case RC_CHOOSE_MATCH:
		case RC_SHOW_INBOX:
		case RC_SEND_GIFT_CODE:
		case RC_SEND_REQUEST_CODE:
			PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
			break;
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
		case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1:
		case FACEBOOK_APPINVITE_ACTIVITY_RESULT_CODE:
			FacebookGlu.onActivityResult(requestCode, resultCode, data);
			break;
		default:
			break;
		}
	}

	public static void onSaveInstanceState(Bundle outState) {
		FacebookGlu.onSaveInstanceState(outState);
	}
}
