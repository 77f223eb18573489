/*
 * Robolectric tests of ImagePickerBinding as Unity would drive it. Each binding call starts an
 * activity for result on UnityPlayer.currentActivity. The test resolves that intent to
 * ReceiverActivity, builds it, hands ReceiverActivity's own started activity a result, and reads
 * the outcome from the last string in Unity.messages(). setUp must run first, because it installs
 * that activity and a camera app for ACTION_IMAGE_CAPTURE to resolve to. Messages pile up within a
 * test, so counts and last() see every earlier call.
 */
package com.valnotra.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;

import com.nordanix.fun.Unity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerBindingTest {

    private Activity unity;
    private final ImagePickerBinding binding = new ImagePickerBinding();

    @Before
    public void setUp() {
        unity = Robolectric.setupActivity(Activity.class);
        // The binding starts its activities from this activity, which is why shadowOf(unity) is
        // where each test finds what the binding started.
        UnityPlayer.currentActivity = unity;
        // The device's camera app.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(camera);
        // The filter lets implicit ACTION_IMAGE_CAPTURE intents resolve to the camera activity;
        // CATEGORY_DEFAULT is needed because an implicit start only matches filters that carry it.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** Runs the ReceiverActivity that the manifest resolves for what the binding started. */
    private ShadowActivity open(Runnable call) {
        // getNextStartedActivityForResult pops the oldest intent started for result, so the call
        // must start one or the next line fails. resolveActivity checks that the manifest routes
        // it to ReceiverActivity. setup() runs onCreate through onResume, so the returned shadow
        // already holds whatever ReceiverActivity started.
        call.run();
        Intent intent = shadowOf(unity).getNextStartedActivityForResult().intent;
        assertEquals(ReceiverActivity.class.getName(),
                unity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        return shadowOf(Robolectric.buildActivity(ReceiverActivity.class, intent).setup().get());
    }

    private static File jpeg(File file, int width, int height, int orientation) throws Exception {
        // Parent folders are made first so the output stream can open. The orientation tag is
        // written after compress because ExifInterface reads and rewrites the finished JPEG when
        // saveAttributes runs.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static String last() {
        // When no message has been sent yet this reads index -1, and the List throws.
        return Unity.messages().get(Unity.messages().size() - 1);
    }

    private static String savedPath() {
        // For example, "EtceteraManager.imageSavedToDocuments(/x/a.jpg)" gives "/x/a.jpg": the
        // prefix is cut and the closing parenthesis dropped. The assert message is the whole
        // string, so a failure shows what actually arrived.
        String last = last();
        assertTrue(last, last.startsWith("EtceteraManager.imageSavedToDocuments("));
        return last.substring("EtceteraManager.imageSavedToDocuments(".length(), last.length() - 1);
    }

    @Test
    public void galleryGivesAnUprightScaledImageOrCancels() throws Exception {
        File pictures = unity.getFilesDir();
        // A 2000×1000 image tagged as turned 90° stands 1000×2000 upright. Scaled so its longer
        // side is 1024, it gives 512×1024, which checks both the turn and the scale.
        File rotated = jpeg(new File(pictures, "big.jpg"), 2000, 1000, ExifInterface.ORIENTATION_ROTATE_90);
        ShadowActivity picker = open(() -> binding.getImage("1"));
        Intent pick = picker.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        picker.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rotated)));
        String path = savedPath();
        // Turned and scaled results are written as new files under the capture cache, not beside
        // the source.
        assertTrue(path, path.contains("/Android/data/com.nordanix.fun/cache/capture/"));
        Bitmap upright = BitmapFactory.decodeFile(path);
        assertEquals(512, upright.getWidth());
        assertEquals(1024, upright.getHeight());

        File small = jpeg(new File(pictures, "small.jpg"), 100, 50, ExifInterface.ORIENTATION_NORMAL);
        picker = open(() -> binding.getImage("1"));
        pick = picker.getNextStartedActivityForResult().intent;
        picker.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(small)));
        // A 100×50 image that fits within 1024 and needs no turn is reported by its own path.
        assertEquals(small.getPath(), savedPath());

        picker = open(() -> binding.getImage("1"));
        pick = picker.getNextStartedActivityForResult().intent;
        // A uri that no provider answers fails to load, so the user sees the toast and Unity gets
        // a cancel.
        picker.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
        assertEquals("Unable to load this image! Please select another.", ShadowToast.getTextOfLatestToast());
        assertEquals("EtceteraManager.imagePickerDidCancel()", last());

        picker = open(() -> binding.getImage("1"));
        pick = picker.getNextStartedActivityForResult().intent;
        picker.receiveResult(pick, Activity.RESULT_CANCELED, null);
        // The four messages are the two saved paths, the failed load's cancel and this cancel.
        assertEquals(4, Unity.messages().size());
        assertEquals("EtceteraManager.imagePickerDidCancel()", last());
    }

    @Test
    public void scalingKeepsTheAspectWithin1024() {
        // get() without setup means ScaleImage runs before onCreate. For 3000×4000 the factor
        // 1024/4000 gives 768×1024. 2048² halves to 1024². 1024×600 already fits, so ScaleImage
        // gives null rather than a bitmap.
        ReceiverActivity activity = Robolectric.buildActivity(ReceiverActivity.class).get();
        Bitmap portrait = activity.ScaleImage(Bitmap.createBitmap(3000, 4000, Bitmap.Config.ARGB_8888));
        assertEquals(768, portrait.getWidth());
        assertEquals(1024, portrait.getHeight());
        Bitmap square = activity.ScaleImage(Bitmap.createBitmap(2048, 2048, Bitmap.Config.ARGB_8888));
        assertEquals(1024, square.getWidth());
        assertNull(activity.ScaleImage(Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void cameraWritesTheFullImageThroughTheFileProvider() throws Exception {
        // Request "2" makes ReceiverActivity ask the camera to write the full photo to a content
        // uri of the app's own provider.
        binding.getImage("2");
        ActivityController<ReceiverActivity> controller = Robolectric.buildActivity(ReceiverActivity.class,
                shadowOf(unity).getNextStartedActivityForResult().intent).setup();
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.nordanix.fun.provider", output.getAuthority());
        // The camera app writes the photo where it was told.
        try (OutputStream out = unity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The device turns while the camera is open: the picker is made again before the result.
        controller.recreate();
        // The result carries no data, so the recreated ReceiverActivity must still know the output
        // uri from before. The saved file keeps the camera's 40-pixel width, so the full image is
        // kept, not a thumbnail.
        shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null);
        File photo = new File(savedPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.nordanix.fun/cache/capture"), photo.getParentFile());
        assertEquals(40, BitmapFactory.decodeFile(photo.getPath()).getWidth());
    }

    @Test
    public void cameraWithoutACameraAppCancelsAndLetsTheNextPickStart() {
        // With no camera app, requests "2" and "3" each cancel with one message. The gallery
        // request after them must still start ACTION_PICK, so a failed camera start does not block
        // later requests.
        shadowOf(unity.getPackageManager()).removeActivity(new ComponentName("com.example.camera", "com.example.camera.Capture"));
        open(() -> binding.getImage("2"));
        open(() -> binding.getImage("3"));
        assertEquals(2, Unity.messages().size());
        assertEquals("EtceteraManager.imagePickerDidCancel()", last());
        assertEquals(Intent.ACTION_PICK, open(() -> binding.getImage("1")).getNextStartedActivityForResult().intent.getAction());
    }

    /** The device's MediaStore: keeps each inserted image in a file of its own. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Set only by insert, yet openFile and query both read it, so they expect an insert first.
         * Every insert reuses the same media-1.jpg.
         */
        private File file;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            file = new File(getContext().getCacheDir(), "media-1.jpg");
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{file.getPath()});
            return cursor;
        }
        /**
         * These are fixed answers: every update reports one row changed and every delete reports
         * none.
         */
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 1; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    @Test
    public void cameraThumbnailIsStoredThroughMediaStore() {
        // Registered under MediaStore.AUTHORITY so that the binding's MediaStore calls reach this
        // provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowActivity picker = open(() -> binding.getImage("3"));
        Intent capture = picker.getNextStartedActivityForResult().intent;
        // Request "3" sends the capture intent with no extras and so no EXTRA_OUTPUT. The camera
        // answers with a small bitmap in the "data" extra, which the binding stores through
        // MediaStore and reports by the provider's file path.
        assertNull(capture.getExtras());
        picker.receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        assertEquals(media.file.getPath(), savedPath());
        assertEquals(160, BitmapFactory.decodeFile(media.file.getPath()).getWidth());
    }

    @Test
    public void settingsOpenAndReportTheirReturn() {
        // launchSettings goes through ReceiverActivity for a result, so its return can be
        // reported. Even a cancelled return yields OnReceiveSettingInfo.
        ShadowActivity picker = open(binding::launchSettings);
        Intent details = picker.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.nordanix.fun", details.getDataString());
        picker.receiveResult(details, Activity.RESULT_CANCELED, null);
        assertEquals("EtceteraManager.OnReceiveSettingInfo()", last());

        // launchGPSSetting starts from the Unity activity directly and not for result, so open()
        // cannot be used here.
        binding.launchGPSSetting();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(unity).getNextStartedActivity().getAction());
    }
}
