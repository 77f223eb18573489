/*
 * Declares the events the Facebook module reports back to its host: login, feed posts, requests,
 * user info, friend lists and app invites. FacebookGlu hands an implementation to FacebookImpl
 * when it is constructed.
 */
package com.nordanix.plugins.asocial.facebook;

import org.json.JSONArray;

public interface FacebookCallbacks {
	public void onFacebookLoginComplete(String message);

	public void onFacebookPostFeedFailed(Exception exception);

	public void onFacebookPostFeedCancelled();

	public void onFacebookPostFeedComplete(String postId);

	public void onFacebookRequestFailed(Exception exception);

	public void onFacebookRequestCancelled();

	public void onFacebookRequestComplete();

	public void onUserInfoRetrievalFailed(String string);

	public void onUserInfoRetrievalSuccess();

	public void onFriendsListRetrieved(JSONArray friends, String nextPage);

	public void onInvitedFriendList(String[] stringArray);

	public void onFacebookAppInviteComplete(boolean success);

}
