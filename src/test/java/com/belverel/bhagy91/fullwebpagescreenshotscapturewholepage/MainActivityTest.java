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
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as Android does: through the manifest's launcher intent. */
    private MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launchPrefillsUrlFromClipboardAndAsksForPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("url", "https://example.org/a"));
        MainActivity activity = launch();

        assertEquals("https://example.org/a",
                ((EditText) activity.findViewById(R.id.editTextUrl)).getText().toString());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, request.requestedPermissions);
    }

    @Test
    public void permissionAnswerClosesTheAppOnlyWhenDenied() {
        String[] permissions = shadowOf(launch()).getLastRequestedPermission().requestedPermissions;
        MainActivity granted = launch();
        granted.onRequestPermissionsResult(101, permissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(granted.isFinishing());

        MainActivity denied = launch();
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

        assertEquals("https://example.org/b", shadowOf(webview).getLastLoadedUrl());
        assertFalse(search.isEnabled());
        assertEquals(View.GONE, save.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnShare).getVisibility());
        assertEquals(View.VISIBLE, progress.getVisibility());

        shadowOf(webview).getWebViewClient().onPageFinished(webview, "https://example.org/b");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(search.isEnabled());
        assertEquals(View.VISIBLE, save.getVisibility());
    }
}
