/*
 * Entry points called from Unity. getImage stores the numeric source in ReceiverActivity's static
 * RequestedIntentType and then starts that activity through the "imagepicker.ReceiverActivity"
 * action. The same number is also used as the request code. launchGPSSetting opens the location
 * settings screen directly.
 */
package com.valnotra.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public class ImagePickerBinding
{

    private Activity CurrentActivity()
    {
        return UnityPlayer.currentActivity;
    }

    public void getImage( String _imgSource )
    {
        // A string that is not a number throws NumberFormatException before anything is launched.
        int imgSource = Integer.parseInt( _imgSource );

        // Must be set before the start call, because ReceiverActivity reads this static in
        // onCreate to pick what to launch.
        ReceiverActivity.RequestedIntentType = imgSource;
        Intent intent = new Intent();
        intent.setAction( "imagepicker.ReceiverActivity" );

        CurrentActivity().startActivityForResult( intent, ReceiverActivity.RequestedIntentType );
    }

    public void launchSettings()
    {
        // Reuses the image path with code 4, so ReceiverActivity opens this app's details page in
        // system settings.
        getImage( Integer.toString( ReceiverActivity.APP_SETTINGS ) );
    }

    public void launchGPSSetting()
    {
        CurrentActivity().startActivity( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
    }

    private void onImageDidCancel( String msg )
    {
        UnityPlayer.UnitySendMessage( "EtceteraManager", "imagePickerDidCancel", "" );
    }
}
