/*
 * Drives MainActivity under Robolectric from launch through saving and sharing a screenshot,
 * checking its views, toasts, files and started intents. Each test starts the app through
 * launch(), which runs the full start-up and drains the main looper, and the save tests then go
 * through loadAndSave(), which finishes a page load and presses Save. Before every test, external
 * storage is pointed at a fresh temporary folder and the static MainActivity.imagePath is cleared,
 * so files and the last saved path never carry over from one test to the next.
 */
package com.belverel.bhagy91.fullwebpagescreenshotscapturewholepage;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A new folder is made for each test and deleted after it, so the count of saved files always
     * starts at zero.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    /**
     * The folder that Save is expected to create and write into, under the temporary root.
     */
    private File screenshots;

    /** External storage lies in one folder, as on a device, and no image is saved yet. */
    @Before
    public void setUpStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The storage root and the public directory both point at the same root, so the Pictures
        // path resolves under it whichever of the two the activity asks for.
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getRoot().toPath());
        screenshots = new File(storage.getRoot(), "Pictures/full_web_page_screenshot");
        // imagePath is static and outlives each activity, so without this reset a path saved in
        // one test would make the null checks in other tests fail.
        MainActivity.imagePath = null;
    }

    /** Starts the app as Android does: through the manifest's launcher intent. */
    private MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Checks that the manifest's launcher entry is MainActivity, so the tests exercise the
        // app's real entry point.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs whatever the start-up posted to the main looper, so its effects are in place before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launchPrefillsUrlFromClipboardAndAsksForPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("url", "https://example.org/a"));
        MainActivity activity = launch();

        assertEquals("https://example.org/a",
                ((EditText) activity.findViewById(R.id.editTextUrl)).getText().toString());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code that the permission answers below must pass back as 101 for the
        // activity to handle them.
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, request.requestedPermissions);

        // A plain-text clip whose item holds a URI and no text leaves the field empty.
        clipboard.setPrimaryClip(new ClipData(
                new ClipDescription("url", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}),
                new ClipData.Item(Uri.parse("content://media/1"))));
        // A second launch reads the new clip; because its item carries only a URI and no text, the
        // field is expected to stay empty.
        assertEquals("", ((EditText) launch().findViewById(R.id.editTextUrl)).getText().toString());
    }

    @Test
    public void permissionAnswerClosesTheAppOnlyWhenDenied() {
        MainActivity granted = launch();
        String[] permissions = shadowOf(granted).getLastRequestedPermission().requestedPermissions;
        // The results follow the order of the requested permissions; with all three granted there
        // is no toast and the activity stays open.
        granted.onRequestPermissionsResult(101, permissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(granted.isFinishing());

        MainActivity denied = launch();
        // Only the first of the three results is denied, which is already enough for the activity
        // to show the toast and finish.
        denied.onRequestPermissionsResult(101, permissions, new int[]{PERMISSION_DENIED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("FullWebPageScreenshots App won't open since app has been not granted required permissions..",
                ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
    }

    @Test
    public void searchLoadsTheUrlAndPageEndShowsSave() {
        MainActivity activity = launch();
        WebView webview = activity.findViewById(R.id.webview);
        View search = activity.findViewById(R.id.btnSearch);
        View save = activity.findViewById(R.id.btnSave);
        View progress = activity.findViewById(R.id.progressbarWebview);
        ((EditText) activity.findViewById(R.id.editTextUrl)).setText("https://example.org/b");
        search.performClick();

        // While the page loads, Search is disabled, Save and Share are hidden and the progress bar
        // is shown.
        assertEquals("https://example.org/b", shadowOf(webview).getLastLoadedUrl());
        assertFalse(search.isEnabled());
        assertEquals(View.GONE, save.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnShare).getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Robolectric's WebView only records the URL, so the load's end is signalled by calling
        // the activity's client directly.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "https://example.org/b");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(search.isEnabled());
        assertEquals(View.VISIBLE, save.getVisibility());
    }

    /** Loads a page in a WebView of a device's size and presses Save. */
    private MainActivity loadAndSave() {
        MainActivity activity = launch();
        WebView webview = activity.findViewById(R.id.webview);
        activity.findViewById(R.id.btnSearch).performClick();
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "https://example.org/");
        // The bounds are set directly so the WebView has a 1080 by 1920 size when Save is pressed,
        // whatever layout the test environment gave it.
        webview.setRight(1080);
        webview.setBottom(1920);
        activity.findViewById(R.id.btnSave).performClick();
        return activity;
    }

    @Test
    public void saveWritesNumberedPngsAndShowsShare() throws Exception {
        MainActivity activity = loadAndSave();

        assertEquals("Image is Saved to External Storage.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnShare).getVisibility());
        File[] files = screenshots.listFiles();
        assertEquals(1, files.length);
        // The expected name is FPS-, four digits, five hyphen-separated two-digit groups, then
        // -1000.png, where 1000 is the counter kept in shared preferences.
        assertTrue(files[0].getName(), files[0].getName().matches("FPS-\\d{4}(-\\d\\d){5}-1000\\.png"));
        byte[] png = Files.readAllBytes(files[0].toPath());
        // The first four bytes must be the PNG signature, which proves the file holds an encoded
        // image rather than merely being named .png.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        // After saving image 1000, the stored counter reads 1001, one past the number just used.
        assertEquals("1001", activity.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(MainActivity.PREFS_IMGNAME, null));

        activity.findViewById(R.id.btnSave).performClick();
        // The second save takes the stored counter 1001 for its name, leaving two files in the
        // folder.
        assertTrue(MainActivity.imagePath.endsWith("-1001.png"));
        assertEquals(2, screenshots.listFiles().length);
    }

    @Test
    public void saveWithStorageNotMountedWritesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        loadAndSave();

        assertEquals("External Storage is not writable.", ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the screenshot folder is not even created and no path is
        // recorded.
        assertFalse(screenshots.exists());
        assertNull(MainActivity.imagePath);
    }

    @Test
    public void shareSendsTheSavedPngThroughTheFileProvider() throws Exception {
        MainActivity activity = loadAndSave();
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        activity.findViewById(R.id.btnShare).performClick();

        // Share starts a chooser that wraps the real send intent in its EXTRA_INTENT extra.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.belverel.bhagy91.fullwebpagescreenshotscapturewholepage.provider", uri.getAuthority());
        // Reading the URI through the content resolver proves that the provider maps it back to
        // the same file, byte for byte.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(new File(MainActivity.imagePath).toPath()), in.readAllBytes());
        }
    }

    @Test
    public void shareBeforeAnySaveDoesNothing() {
        MainActivity activity = launch();
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        activity.findViewById(R.id.btnShare).performClick();

        // imagePath is null from setup, so pressing Share starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
