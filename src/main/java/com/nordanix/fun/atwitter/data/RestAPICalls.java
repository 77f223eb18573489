/*
 * Sends three GET requests to the Twitter REST API and passes the results to Unity. Each method
 * first builds an authorization string with ATwitter.tauth.CollectParameters from the method, URL
 * and any query pairs, then gives it to a Retrofit call. The call is enqueued, so the response is
 * handled asynchronously. Unity receives LoginSucceeded with the screen name for credentials,
 * RequestSucceeded with comma-joined ids for friends or followers, or RequestFailed otherwise.
 */
package com.nordanix.fun.atwitter.data;

import android.content.SharedPreferences;
import android.util.Log;

import com.nordanix.fun.atwitter.ATwitter;
import com.nordanix.fun.atwitter.data.model.Credentials;
import com.nordanix.fun.atwitter.data.model.FollowersOrFriends;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RestAPICalls
     {
          /**
           * These URLs are used only to build the authorization string; the requests themselves go
           * to the paths that TwitterService declares.
           */
          private String CREDENTIAL_URL = "https://api.twitter.com/1.1/account/verify_credentials.json";
          private String FRIENDS_URL = "https://api.twitter.com/1.1/friends/ids.json";
          private String FOLLOWERS_URL = "https://api.twitter.com/1.1/followers/ids.json";
          private String GET_METHOD_TYPE = "GET";

          /**
           * Each list holds the ids from the latest successful response of its kind and is null
           * until one arrives.
           */
          public List<String> friendsList;
          public List<String> followersList;


          public void getCredentials(){
              try {
                  // The credentials request has no query parameters, so both parameter arguments
                  // are null; the trailing 0 is passed the same way in all three calls.
                  String credH = ATwitter.tauth.CollectParameters(GET_METHOD_TYPE, CREDENTIAL_URL, null ,null , 0);
                  Call<Credentials> call = ATwitter.mService.getCredentials(credH);
                  call.enqueue(new Callback<Credentials>() {
                      @Override
                      public void onResponse(Call<Credentials> call, Response<Credentials> response) {
                          // Screen name and id are committed before Unity is told, so getUserName
                          // and getUserId already return them when LoginSucceeded arrives.
                          if(response.isSuccessful()){
                              SharedPreferences.Editor editor = ATwitter.sharedpreferences.edit();
                              editor.putString(ATwitter.SCREENNAME_KEY, response.body().getScreenName());
                              editor.putString(ATwitter.USER_ID_KEY, response.body().getIdStr());
                              editor.commit();
                              Utilities.SendMessageToUnity("LoginSucceeded", response.body().getScreenName());
                          }
                          else{
                              Utilities.SendMessageToUnity("RequestFailed", "Twitter Get Credentials Failed ");
                          }
                      }

                      @Override
                      public void onFailure(Call<Credentials> call, Throwable t) {
                          // Network or conversion failure; the throwable's message is appended to
                          // the text sent to Unity.
                          Utilities.SendMessageToUnity("RequestFailed", "Twitter Get Credentials Failed " + t.getMessage());
                      }
                  });
              }
              catch(Exception e){
                   // Catches only errors raised while building or enqueuing the request, such as
                   // plugin state left null by a missing init; these are logged and Unity gets no
                   // message.
                   Log.e(ATwitter.LOGGER_TAG,"Credential Request threw an exception"+e.toString());
              }

          }

          public void getFollowers(String cursor, String sname, String count){
               // The same names and values also go to the Retrofit call below; values are passed
               // through as received and may be null.
               List<NameValuePair> list = new ArrayList<>();
               list.add(new NameValuePair("cursor", cursor));
               list.add(new NameValuePair("screen_name",sname));
               list.add(new NameValuePair("count",count));
               try {
                  String followersH = ATwitter.tauth.CollectParameters(GET_METHOD_TYPE, FOLLOWERS_URL, null, list, 0);
                   Call<FollowersOrFriends> call = ATwitter.mService.getFollowers(followersH, cursor, sname, count);
                   call.enqueue(new Callback<FollowersOrFriends>() {
                       @Override
                       public void onResponse(Call<FollowersOrFriends> call, Response<FollowersOrFriends> response) {
                            if(response.isSuccessful()) {
                                 // Example: ids ["12","34","56"] become "12,34,56", because the
                                 // delimiter is empty only before the first id; an empty list
                                 // sends "".
                                 followersList = response.body().getIds();
                                 StringBuilder sb = new StringBuilder();
                                 String delimiter = "";
                                 for(String i: followersList){
                                      sb.append(delimiter).append(i);
                                      delimiter = ",";
                                 }
                                 // Friends and followers both report through RequestSucceeded, so
                                 // Unity receives both kinds of result through the same method.
                                 Utilities.SendMessageToUnity("RequestSucceeded",sb.toString());
                            }
                            else{
                                 Utilities.SendMessageToUnity("RequestFailed", "Twitter Followers Request Failed ");
                            }
                       }

                       @Override
                       public void onFailure(Call<FollowersOrFriends> call, Throwable t) {
                            Utilities.SendMessageToUnity("RequestFailed", "Twitter Followers Request Failed "+t.getMessage());
                       }
                   });

              }
              catch(Exception e){
                   // Logs only the exception's cause, which prints as null when the exception has
                   // none.
                   Log.e(ATwitter.LOGGER_TAG,"Followers Exception"+e.getCause());
              }
          }

          /**
           * Same flow as getFollowers, but against the friends endpoint, with the ids stored in
           * friendsList.
           */
          public void getFriends(String cursor, String sname, String count) {
               List<NameValuePair> list = new ArrayList<>();
               list.add(new NameValuePair("cursor", cursor));
               list.add(new NameValuePair("screen_name", sname));
               list.add(new NameValuePair("count",count));


               try {
                   String friendsH = ATwitter.tauth.CollectParameters(GET_METHOD_TYPE, FRIENDS_URL, null, list, 0);
                    Call<FollowersOrFriends> call = ATwitter.mService.getFriends(friendsH, cursor, sname, count);
                    call.enqueue(new Callback<FollowersOrFriends>() {
                         @Override
                         public void onResponse(Call<FollowersOrFriends> call, Response<FollowersOrFriends> response) {
                              if(response.isSuccessful()) {
                                   // Joined the same way as followers: ["7","8"] becomes "7,8" and
                                   // an empty list becomes "".
                                   friendsList = response.body().getIds();
                                   StringBuilder sb = new StringBuilder();
                                   String delimiter = "";
                                   for(String i: friendsList){
                                        sb.append(delimiter).append(i);
                                        delimiter = ",";
                                   }
                                   Utilities.SendMessageToUnity("RequestSucceeded",sb.toString());
                              }
                              else{
                                   Utilities.SendMessageToUnity("RequestFailed", "Twitter Friends Request Failed ");
                              }
                         }

                         @Override
                         public void onFailure(Call<FollowersOrFriends> call, Throwable t) {
                              Utilities.SendMessageToUnity("RequestFailed", "Twitter Friends Request Failed "+t.getMessage());
                         }
                    });

               }
               catch(Exception e){
                    // Logs the exception message, which prints as null when the exception carries
                    // no message.
                    Log.e(ATwitter.LOGGER_TAG,"Friends Exception"+e.getMessage());
               }


          }
     }
