/*
 * Runs one image pick per launch. onCreate reads the static request type set by the caller and
 * starts the gallery, the camera or the app-settings screen. onActivityResult then turns the
 * outcome into a file path, or a cancel or settings message, sends it to Unity and finishes.
 * Before a path goes out, SendPath reads its EXIF orientation and ProcessImage scales it to at
 * most 1024 px and rotates it, writing a JPEG when anything changed. Static fields carry the
 * request type, the in-progress flag and the photo name or path across activity recreation. Camera
 * output differs by API level: a timestamped file URI below 24, and a FileProvider temp file from
 * 24.
 */
package com.valnotra.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReceiverActivity extends Activity
{

    /**
     * These values serve both as RequestedIntentType codes from the caller and as
     * startActivityForResult request codes, which lets onActivityResult tell which screen
     * returned.
     */
    protected static final int GALLERY_PICTURE = 1;
    protected static final int CAMERA_FULL_IMAGE = 2;
    protected static final int CAMERA_THUMB_IMAGE = 3;
    protected static final int APP_SETTINGS = 4;
    /**
     * Written by the caller before launch; a value matching none of the four codes makes onCreate
     * launch nothing.
     */
    public static int RequestedIntentType = 0;
    /**
     * Timestamp name of the camera photo below API 24; onActivityResult looks for a file with this
     * exact name in the capture directory.
     */
    private static String imageName = null;
    private Bitmap bitmap;
    /**
     * Set by ProcessImage when scaling or rotation produced a new bitmap that must be written out.
     */
    private boolean hasImageChanged;
    private Uri imageUri;
    /**
     * True from launch until onActivityResult, so a recreated activity does not start a second
     * picker while the first is pending.
     */
    public static boolean inProgress = false;
    /** Static, like imageName, so a recreated instance still finds the photo. */
    private static String mCurrentPhotoPath;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        if ( !inProgress )
        {
            // Runs on every new pick, so any file left in the capture directory by an earlier pick
            // is deleted. That includes paths already sent to Unity. A create while a pick is
            // pending, such as after a rotation, keeps the photo that the camera writes.
            ClearImageCache();
            imageName = null;
            inProgress = true;

            if ( RequestedIntentType == GALLERY_PICTURE )
            {
                LaunchGallery();
            }
            else if ( RequestedIntentType == CAMERA_FULL_IMAGE )
            {
                LaunchCameraForFullImage();
            }
            else if ( RequestedIntentType == CAMERA_THUMB_IMAGE )
            {
                LaunchCameraForThumbImage();
            }
            else if ( RequestedIntentType == APP_SETTINGS )
            {
                LaunchSettings();
            }
        }
    }

    public void LaunchSettings()
    {
        // The result for this code sends OnReceiveSettingInfo to Unity whatever the result code
        // is.
        RequestedIntentType = APP_SETTINGS;
        Intent intent = new Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse( "package:" + this.getPackageName() ) );
        startActivityForResult( intent, RequestedIntentType );
    }

    public void LaunchGallery()
    {
        // ACTION_PICK over external images; the result's data carries the chosen image URI.
        Intent galleryIntent = new Intent( Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
        startActivityForResult( galleryIntent, GALLERY_PICTURE );
    }

    public void LaunchCameraForFullImage()
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
        {
            LaunchCamera();
        }
        else // >= 24
        {
            Intent takePictureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE );
            // A null result means no app can take pictures; control falls through to the synthetic
            // cancel below.
            if ( takePictureIntent.resolveActivity( getPackageManager() ) != null )
            {
                File photoFile = null;
                try
                {
                    // createImageFile also stores the file's path in mCurrentPhotoPath, which the
                    // result handler sends on success.
                    photoFile = createImageFile();
                }
                catch ( IOException ex )
                {
                    ex.printStackTrace();
                }
                // Continue only if the File was successfully created
                if ( photoFile != null )
                {
                    // The authority is the package name plus ".provider" and has to match a
                    // FileProvider declared for this app, or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile( this,
                            getApplicationContext().getPackageName()
                                    + ".provider",
                            photoFile );
                    takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT,
                            photoURI );
                    startActivityForResult( takePictureIntent,
                            CAMERA_FULL_IMAGE );
                    return;
                }
            }
            // Nothing was launched: reported as a cancel.
            onActivityResult( CAMERA_FULL_IMAGE, RESULT_CANCELED, null );
        }
    }

    public void LaunchCameraForThumbImage()
    {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
        {
            LaunchCamera();
        }
        else // >= 24
        {
            Intent takePictureIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE );
            if ( takePictureIntent.resolveActivity( getPackageManager() ) != null )
            {
                // No EXTRA_OUTPUT is given, so the camera returns only a small bitmap in the
                // "data" extra, which the result handler saves to MediaStore.
                startActivityForResult( takePictureIntent,
                        CAMERA_THUMB_IMAGE );
                return;
            }
            onActivityResult( CAMERA_THUMB_IMAGE, RESULT_CANCELED, null );
        }
    }

    /**
     * Used below API 24 for both full and thumbnail requests, and always with request code
     * CAMERA_FULL_IMAGE, so both get the full-size photo path.
     */
    public void LaunchCamera()
    {
        Intent intent = new Intent( "android.media.action.IMAGE_CAPTURE" );
        // Names the photo by the current time down to the second; onActivityResult later finds the
        // file by this name.
        imageName = new SimpleDateFormat( "yyyMMdd_HHmmss" )
                .format( new Date() );

        // If the capture directory cannot be created, the request is reported to Unity as a
        // cancel.
        if ( VerifyCacheDir() )
        {
            File photo = new File( Environment.getExternalStorageDirectory() +
                    "/Android/data/" + getPackageName() + "/cache/capture/",
                    imageName );

            intent.putExtra( MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile( photo ) );
            imageUri = Uri.fromFile( photo );
            startActivityForResult( intent, CAMERA_FULL_IMAGE );
            return;
        }
        onActivityResult( CAMERA_FULL_IMAGE, RESULT_CANCELED, null );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode,
            Intent data )
    {
        // Cleared first so that the next onCreate starts a new pick whichever branch below runs.
        inProgress = false;

        if ( resultCode == RESULT_OK )
        {
            if ( requestCode == CAMERA_FULL_IMAGE )
            {
                // Below API 24 the photo was written to the capture cache directory
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.N )
                {
                    // f starts as the capture directory and is replaced only by a file named
                    // imageName; with no match it stays the directory, and the isDirectory check
                    // below then logs instead of sending.
                    File f = new File(
                            Environment.getExternalStorageDirectory()
                                    + "/Android/data/" + getPackageName()
                                    + "/cache/capture/" );
                    for ( File temp : f.listFiles() )
                    {
                        if ( temp.getName().equals( imageName ) )
                        {
                            f = temp;
                            break;
                        }
                    }

                    if ( !f.exists() )
                    {
                        Toast.makeText( getBaseContext(),
                                "Error while capturing image.",
                                Toast.LENGTH_LONG )
                                .show();
                        return;
                    }

                    try
                    {
                        if ( !f.isDirectory() )
                        {
                            mCurrentPhotoPath = f.getAbsolutePath();
                            if ( mCurrentPhotoPath != null )
                                SendPath( mCurrentPhotoPath );
                        }
                        else
                        {
                            Log.i( "NMBLE",
                                    "file is a directory: " + imageName );
                        }
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }

                // From API 24 the path was set when the file for the
                // FileProvider was created
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                {
                    if ( mCurrentPhotoPath != null )
                    {
                        SendPath( mCurrentPhotoPath );
                    }
                }
            }

            if ( requestCode == CAMERA_THUMB_IMAGE )
            {
                // The thumbnail bitmap from the camera is inserted into MediaStore to get a
                // content URI, then resolved to a file path so it can be processed like any other
                // file.
                Bitmap imageBitMap = (Bitmap) data.getExtras().get(
                        "data" );
                Uri tempUri = getImageUri( getApplicationContext(),
                        imageBitMap );
                File _file = new File( getRealPathFromURI( tempUri ) );

                mCurrentPhotoPath = _file.getAbsolutePath();
                SendPath( mCurrentPhotoPath );
            }

            if ( requestCode == GALLERY_PICTURE )
            {
                if ( data != null )
                {
                    Uri selectedImg = data.getData();
                    File img = new File( selectedImg.getPath() );

                    if ( img.exists() )
                    {
                        SendPath( selectedImg.getPath() );
                    }
                    else
                    {
                        String[] filePath = { MediaStore.Images.Media.DATA };
                        Cursor c = getContentResolver().query(
                                selectedImg, filePath, null,
                                null, null );
                        if ( c != null )
                        {
                            c.moveToFirst();
                            int columnIndex = c.getColumnIndex(
                                    filePath[0] );

                            // getColumnIndex returns -1 when the provider has no DATA column,
                            // which is treated as an unusable image.
                            if ( columnIndex >= 0 )
                            {
                                mCurrentPhotoPath = c.getString(
                                        columnIndex );
                                // The cursor is closed on both column branches before any message
                                // is sent.
                                c.close();

                                if ( mCurrentPhotoPath != null )
                                {
                                    if ( new File(
                                            mCurrentPhotoPath )
                                            .exists() )
                                    {
                                        SendPath( mCurrentPhotoPath );
                                    }
                                    else
                                    {
                                        invalidImage();
                                    }
                                }
                                else
                                {
                                    invalidImage();
                                }
                            }
                            else
                            {
                                c.close();
                                invalidImage();
                            }
                        }
                        else
                        {
                            invalidImage();
                        }
                    }
                }

            }
            else if ( requestCode == APP_SETTINGS )
            {
                UnityPlayer.UnitySendMessage( "EtceteraManager",
                        "OnReceiveSettingInfo", "" );

            }
        }
        else
        {
            // result was not OK
            if ( requestCode == APP_SETTINGS )
            {
                UnityPlayer.UnitySendMessage( "EtceteraManager",
                        "OnReceiveSettingInfo", "" );
            }
            else
            {
                // Every other non-OK result, including the synthetic cancels the launchers send
                // when nothing could start, reaches Unity as imagePickerDidCancel.
                OnImageDidCancel();
            }
        }

        // Finishing returns control to the Unity activity underneath.
        this.finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Asks the runtime to collect garbage so the decoded bitmaps can be freed; the call is
        // only a hint.
        Runtime.getRuntime().gc();
    }

    public void SendPath( String imgPath )
    {
        try
        {
            // Reading EXIF needs a real file path, which is why every branch above resolves
            // content URIs to paths first.
            ExifInterface exif = new ExifInterface( imgPath );
            if ( exif != null )
            {
                // A missing orientation tag defaults to NORMAL, which still runs ProcessImage with
                // rotation 0 so large images get scaled.
                int orientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL );

                // Mirrored and transposed orientations match no case, so those images are sent
                // without any scaling or rotation.
                switch ( orientation )
                {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    imgPath = ProcessImage( 0, imgPath );
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    imgPath = ProcessImage( 0, imgPath );
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    imgPath = ProcessImage( 90, imgPath );
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    imgPath = ProcessImage( 180, imgPath );
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    imgPath = ProcessImage( 270, imgPath );
                    break;
                }
            }
        }
        catch ( Exception e )
        {
            // On any failure, such as unreadable EXIF or a decode error, imgPath keeps its last
            // value and is still sent below.
            Log.e( "", e.getMessage() );
        }

        UnityPlayer.UnitySendMessage( "EtceteraManager",
                "imageSavedToDocuments", imgPath );
    }

    private void OnImageDidCancel()
    {
        UnityPlayer.UnitySendMessage( "EtceteraManager",
                "imagePickerDidCancel", "" );
    }

    /**
     * Scales before rotating, so the rotation works on a bitmap of at most 1024 px. Files inside
     * the capture directory are overwritten in place. Other sources, such as gallery images, are
     * never modified; a JPEG copy at quality 100 is written elsewhere. Returns the original path
     * when nothing changed or no copy could be made.
     */
    private String ProcessImage( int rotation, String imgPath )
    {
        // Reset on each call because the flag is an instance field shared across calls.
        hasImageChanged = false;
        Bitmap _sourceImage = BitmapFactory.decodeFile( imgPath );
        String newPath = imgPath;

        // ScaleImage returns null when both sides are already at most 1024 px; in that case the
        // decoded bitmap is kept.
        Bitmap scaledImg = ScaleImage( _sourceImage );
        if ( scaledImg != null )
        {
            _sourceImage = scaledImg;
            hasImageChanged = true;
        }

        if ( rotation != 0 )
        {
            // Rounds down to a multiple of 90, e.g. 100 becomes 90; SendPath itself passes only 0,
            // 90, 180 or 270.
            if ( rotation % 90 > 0 )
            {
                rotation = ( rotation / 90 ) * 90;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate( rotation );
            // The rotated copy swaps width and height for 90 and 270, e.g. 1024x768 becomes
            // 768x1024; the final true enables filtering.
            _sourceImage = Bitmap.createBitmap( _sourceImage, 0, 0,
                    _sourceImage.getWidth(), _sourceImage.getHeight(),
                    matrix, true );
            hasImageChanged = true;
        }

        if ( hasImageChanged )
        {
            File file = null;

            // The file is deleted and then reopened at the same path, so the processed JPEG
            // replaces the original.
            if ( imgPath
                    .contains( "/Android/data/" + getPackageName()
                            + "/cache/capture/" ) )
            {
                file = new File( imgPath );
                if ( file.exists() )
                {
                    file.delete();
                    file = new File( imgPath );
                }
            }
            else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
            {
                try
                {
                    file = createImageFile();
                }
                catch ( Exception e )
                {
                    Log.e( "", e.getMessage() );
                }
            }
            else
            {
                // Below API 24 a new timestamped name in the capture directory is used, which also
                // replaces the static imageName.
                if ( VerifyCacheDir() )
                {
                    imageName = new SimpleDateFormat( "yyyMMdd_HHmmss" )
                            .format( new Date() );
                    file = new File( Environment.getExternalStorageDirectory()
                            + "/Android/data/" + getPackageName()
                            + "/cache/capture/", imageName );
                }

            }

            // When no output file could be made, newPath stays imgPath and the unprocessed image
            // is sent.
            if ( file != null )
            {

                newPath = file.getAbsolutePath();

                FileOutputStream out = null;
                try
                {
                    out = new FileOutputStream( file );
                    _sourceImage.compress( Bitmap.CompressFormat.JPEG,
                            100, out );
                }
                catch ( Exception e )
                {
                    Log.i( "", e.getMessage() );
                }
                finally
                {
                    try
                    {
                        if ( out != null )
                        {
                            out.close();
                        }
                    }
                    catch ( IOException e )
                    {
                        Log.i( "", e.getMessage() );
                    }
                }
            }
        }
        else
        {
            newPath = imgPath;
        }
        // Only the final bitmap is recycled, whether it came from the decode, the scale or the
        // rotation.
        _sourceImage.recycle();
        return newPath;
    }

    private File createImageFile() throws IOException
    {
        File image = null;
        // Cleared first, so when the directory cannot be made the path stays null and the API 24
        // result branch sends nothing.
        mCurrentPhotoPath = null;

        String timeStamp = new SimpleDateFormat( "yyyMMdd_HHmmss" )
                .format( new Date() );
        String imageFileName = "JPEG_" + timeStamp + "_";

        if ( VerifyCacheDir() )
        {
            File storageDir = new File(
                    Environment.getExternalStorageDirectory() + "/Android/data/" + getPackageName()
                            + "/cache/capture/" );

            // createTempFile inserts a generated number between the prefix and suffix, so names
            // stay distinct even within the same second.
            image = File.createTempFile( imageFileName, // prefix
                    "jpg", // suffix
                    storageDir // directory
            );
            mCurrentPhotoPath = image.getAbsolutePath();
        }

        return image;
    }

    public Uri getImageUri( Context inContext, Bitmap inImage )
    {

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress( Bitmap.CompressFormat.JPEG, 100, bytes );
        // insertImage stores the bitmap in the device's MediaStore images and returns its content
        // URI as a string, which is then parsed.
        String path = MediaStore.Images.Media.insertImage( inContext.getContentResolver(),
                inImage, "Title", null );

        return Uri.parse( path );
    }

    public String getRealPathFromURI( Uri uri )
    {
        // Reads the DATA column of the first row, which holds the file system path for MediaStore
        // images.
        Cursor cursor = getContentResolver()
                .query( uri, null, null, null, null );
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
        String path = cursor.getString( idx );
        cursor.close();
        return path;
    }

    /**
     * Resizes the image so that it has a max dimension of 1024
     * 
     * @param sourceImg the image to scale
     * @return the scaled image, or null if no scaling is needed
     */
    public Bitmap ScaleImage( Bitmap sourceImg )
    {
        Bitmap scaledImg = null;

        // Example: 4000x3000 has aspect 1.333 and becomes 1024 by round(1024/1.333)=768; 3000x4000
        // has aspect 0.75 and becomes 768x1024; a square becomes 1024x1024.
        int max_pixels = 1024;

        if ( sourceImg.getWidth() > max_pixels
                || sourceImg.getHeight() > max_pixels )
        {
            float imgAspectRatio = (float) sourceImg.getWidth()
                    / sourceImg.getHeight();

            if ( imgAspectRatio > 1.0f )
            {
                int newImgHeight = Math
                        .round( max_pixels / imgAspectRatio );
                // The final false turns off filtering, so scaling samples pixels without
                // smoothing.
                scaledImg = Bitmap.createScaledBitmap( sourceImg,
                        max_pixels, newImgHeight, false );
            }
            else if ( imgAspectRatio < 1.0f )
            {
                int newImgWidth = Math
                        .round( imgAspectRatio * max_pixels );
                scaledImg = Bitmap.createScaledBitmap( sourceImg,
                        newImgWidth, max_pixels, false );
            }
            else
            {
                scaledImg = Bitmap.createScaledBitmap( sourceImg,
                        max_pixels, max_pixels, false );
            }
        }

        return scaledImg;
    }

    private boolean VerifyCacheDir()
    {
        File storageDir = new File( Environment.getExternalStorageDirectory()
                + "/Android/data/" + getPackageName() + "/cache/capture/" );

        // if directory doesn't exist then create
        if ( ( !storageDir.exists() || !storageDir.isDirectory() )
                && ( !storageDir.mkdirs() ) )
        {
            return false;
        }

        return true;
    }

    /**
     * Shows a toast and reports a cancel to Unity; the caller then finishes the activity.
     */
    private void invalidImage()
    {
        Toast.makeText( getBaseContext(),
                "Unable to load this image! Please select another.",
                Toast.LENGTH_LONG ).show();
        OnImageDidCancel();
    }

    private void ClearImageCache()
    {
        try
        {
            File storageDir = new File(
                    Environment.getExternalStorageDirectory()
                            + "/Android/data/" + getPackageName()
                            + "/cache/capture/" );

            // if directory exists then clear out the files
            if ( storageDir.exists()
                    && storageDir.isDirectory() )
            {
                // Only direct children are deleted; a failed delete is ignored and the next file
                // is tried.
                for ( File temp : storageDir.listFiles() )
                {
                    temp.delete();
                }
            }
        }
        catch ( Exception e )
        {
            Log.i( "", e.getMessage() );
        }
    }
}
