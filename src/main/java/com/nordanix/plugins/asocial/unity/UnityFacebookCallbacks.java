/*
 * Relays each result from the Facebook layer to one Unity game object via
 * UnityPlayer.UnitySendMessage, turning every callback into a Unity method name plus one string
 * payload. The post-feed, request and app-invite outcomes each share a single Unity method.
 * Success, cancel and failure are told apart only by the payload, such as "success|id",
 * "cancelled" or "failed|" followed by the exception text, so the Unity side must parse those
 * prefixes. Each call depends only on the constructor argument, with no other state between calls.
 */
package com.nordanix.plugins.asocial.unity;

import com.nordanix.plugins.asocial.facebook.FacebookCallbacks;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;

public class UnityFacebookCallbacks implements FacebookCallbacks
{
    /**
     * Target object name for every UnitySendMessage call; set once in the constructor.
     */
    private final String mGameObject;
    public UnityFacebookCallbacks( String gameObject )
    {
        mGameObject = gameObject;
    }

    @Override
    public void onFriendsListRetrieved( JSONArray retrievedFriends,
            String requestType )
    {
        // Payload is the JSON array text, a pipe, then the request type, e.g. [{"id":"1"}]|invite.
        UnityPlayer.UnitySendMessage( mGameObject, "onFriendsListRetrieved",
                retrievedFriends.toString() + "|" + requestType );
    }

    @Override
    public void onUserInfoRetrievalSuccess()
    {
        UnityPlayer.UnitySendMessage( mGameObject, "onUserInfoRetrievalSuccess", "" );
    }

    @Override
    public void onUserInfoRetrievalFailed( String response )
    {
        UnityPlayer.UnitySendMessage( mGameObject, "onUserInfoRetrievalFailed", response );
    }

    @Override
    public void onFacebookPostFeedComplete( String postId )
    {
        UnityPlayer.UnitySendMessage( mGameObject, "onFacebookPostFeedComplete", "success|" + postId );
    }

    @Override
    public void onFacebookPostFeedCancelled() 
    {
        // Cancel uses the same Unity method as success, so the receiver must check for the bare
        // "cancelled" payload.
        UnityPlayer.UnitySendMessage( mGameObject, "onFacebookPostFeedComplete", "cancelled" );
    }

    @Override
    public void onFacebookPostFeedFailed( Exception e ) 
    {
        // toString on an exception gives its class name, then ": " and the message when one
        // exists.
        UnityPlayer.UnitySendMessage( mGameObject, "onFacebookPostFeedComplete", "failed|"+e.toString() );
    }

    @Override
    public void onFacebookRequestComplete()
    {
        UnityPlayer.UnitySendMessage( mGameObject, "onFacebookRequestComplete", "success" );
    }
    
    @Override
    public void onFacebookRequestCancelled()
    {
        UnityPlayer.UnitySendMessage( mGameObject, "onFacebookRequestComplete", "cancelled" );
    }

    @Override
    public void onFacebookRequestFailed( Exception e ) 
    {
        UnityPlayer.UnitySendMessage( mGameObject, "onFacebookRequestComplete", "failed|"+e.toString() );
    }

    @Override
    public void onFacebookLoginComplete( String state )
    {
        UnityPlayer.UnitySendMessage( mGameObject, "onFacebookLoginComplete", state );
    }

    @Override
    public void onInvitedFriendList( String[] friendIds )
    {
        // Joins ids with commas and adds a separator only before the second and later items, e.g.
        // {"a","b","c"} gives "a,b,c"; a null or empty array sends an empty string.
        StringBuilder sb = new StringBuilder();
        if ( friendIds != null )
        {
            for ( String n : friendIds )
            {
                if ( sb.length() > 0 )
                    sb.append( ',' );
                sb.append( n );
            }
        }
        UnityPlayer.UnitySendMessage( mGameObject, "onInvitedFriendList", sb.toString() );
    }

	@Override
	public void onFacebookAppInviteComplete( boolean success )
	{
		if ( success )
		{
            UnityPlayer.UnitySendMessage( mGameObject, "onFacebookAppInviteComplete", "success" );	
		}
		else
		{
            // Failure is sent as an empty payload rather than a "failed" word.
            UnityPlayer.UnitySendMessage( mGameObject, "onFacebookAppInviteComplete", "" );
		}
	}
}
