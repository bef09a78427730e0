/*
 * Loads a typed or pasted URL into a WebView, draws the loaded view into a bitmap, writes it as a
 * PNG under the public Pictures directory, and then lets the user share that file. The three
 * button handlers run in sequence. Search loads the page and reveals Save when loading finishes.
 * Save captures and writes the image and reveals Share on success. Share sends the last written
 * file through a FileProvider URI. The path of the last saved file is kept in a static field that
 * Save and Share both use, and a counter kept in SharedPreferences gives each file name a serial
 * number.
 */
package com.belverel.bhagy91.fullwebpagescreenshotscapturewholepage;

import android.Manifest;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    private EditText editText;
    private Button btnSearch, btnSave, btnShare;
    private WebView webview;
    private ScrollView scrollview;
    /**
     * Set only by saveImage after a successful write, and Share does nothing while it is null;
     * being static, it outlives a single activity instance.
     */
    public static String imagePath;
    /**
     * Names the preferences file and, on the next line, the key under which the next serial number
     * is stored as a string.
     */
    public static final String PREFS_NAME = "ImageName";
    public static final String PREFS_IMGNAME = "imageNameKey";
    public static final String TAG = "FULLPAGESCREENSHOTTAG";
    /**
     * Receives the incremented counter after each successful save, while the persisted copy in
     * preferences is what the next save reads.
     */
    private static String strImageName = "1000";
    private ProgressBar webviewProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runtime permissions exist from API 23, so older versions skip the check; the request is
        // asynchronous, and the views below are bound whether or not it has been answered yet.
        if (Build.VERSION.SDK_INT > 22) { //for android marshmallow permission
            if (!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission();
            }
        }
        webview = findViewById(R.id.webview);
        scrollview = findViewById(R.id.scrollview);
        btnShare = findViewById(R.id.btnShare);
        editText = findViewById(R.id.editTextUrl);
        btnSave = findViewById(R.id.btnSave);
        webviewProgressBar = findViewById(R.id.progressbarWebview);
        btnSearch = findViewById(R.id.btnSearch);
        //fetching text from clipboard
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Prefills the URL field from plain-text clipboard content; the first item's text may
        // still be null for non-text clips, and then the field is left as it is.
        if (cm.hasPrimaryClip()) {
            if (cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                CharSequence text = cm.getPrimaryClip().getItemAt(0).getText();
                if (text != null) {
                    editText.setText(text.toString());
                }
            }
        }

    }

    private boolean checkIfAlreadyhavePermission() {
        // Returns true only when write access to external storage is already granted.
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    private void requestForSpecificPermission() {
        // Request code 101 ties the answer to the matching case in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101: {
                // Only the first result decides, which belongs to READ_EXTERNAL_STORAGE as the
                // first entry requested; an empty result array counts as a denial and closes every
                // activity of the task.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                } else {
                    Toast.makeText(this, "FullWebPageScreenshots App won't open since app has been not granted required permissions..", Toast.LENGTH_LONG).show();
                    finishAffinity();
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
    }

    public void btnSearchONClick(View view) {
        btnSave.setVisibility(View.GONE);
        btnShare.setVisibility(View.GONE);
        btnSearch.setEnabled(false);
        //Loading Url WebPage in Webview
        String link = editText.getText().toString();
        editText.setText("Please Wait while page is loading...");
        // The client is set before loadUrl so the finish callback is in place; that callback
        // re-enables Search, reveals Save and restores the hint text.
        webview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                webviewProgressBar.setVisibility(View.INVISIBLE);
                btnSearch.setEnabled(true);
                btnSave.setVisibility(View.VISIBLE);
                editText.setText("Enter a fully qualified URL here...");
            }
        });

        webviewProgressBar.setVisibility(View.VISIBLE);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(link);

    }

    public void btnSaveONClick(View view) {
        btnSave.setEnabled(false);
        btnShare.setEnabled(false);
        btnSearch.setEnabled(false);
        try {
            // The bitmap takes the WebView's current laid-out size; a zero width or height makes
            // createBitmap throw, and the catch below turns that into a failure toast.
            Bitmap bitmap = getBitmapFromView(webview, webview.getHeight(), webview.getWidth());
            String date = new SimpleDateFormat("-yyyy-MM-dd-HH-mm-ss-").format(Calendar.getInstance().getTime());
            //Using SharedPreferences to be able to save last serial number used
            SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String imageName = settings.getString(PREFS_IMGNAME, "1000");
            Log.d(TAG, imageName);
            // The timestamp has second resolution and the counter makes the name unique across
            // saves, so a clash is only expected if the stored counter repeats within the same
            // second.
            // saveImage shows its own toast when it writes nothing, and then the counter and the
            // Share button stay as they are; a stored value that is not an integer makes parseInt
            // throw here, after the save already ran.
            if (!saveImage(MainActivity.this, bitmap, "FPS" + date + imageName + ".png")) {
                return;
            }
            // Example: a stored "1000" gives a file name ending in "-1000.png" and then stores
            // "1001" for the next save.
            strImageName = Integer.toString(Integer.parseInt(imageName) + 1);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(PREFS_IMGNAME, strImageName);
            editor.commit();
            btnShare.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Failed to Save Image.", Toast.LENGTH_SHORT).show();
        } finally {
            btnSave.setEnabled(true);
            btnSearch.setEnabled(true);
            btnShare.setEnabled(true);
        }
    }

    public void btnShareONClick(View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        if (imagePath != null) {
            // The authority string has to match a FileProvider declared for the app, and the file
            // must lie under one of its configured paths, or getUriForFile throws.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.belverel.bhagy91.fullwebpagescreenshotscapturewholepage.provider", new File(imagePath)));
            startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
    }

    //fetching image from WebView
    private Bitmap getBitmapFromView(View view, int height, int width) {
        Bitmap returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        // The background is painted first, or white when there is none, so transparent regions of
        // the page come out white in the PNG.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    public boolean saveImage(Context context, Bitmap bitmap, String name) {
        FileOutputStream outStream = null;
        try {
            if (isExternalStorageWritable()) {
                //getting externalstoragePublicDirectory path to save image into External storage path
                String dirPath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).toString();
                // The result of mkdirs is ignored; it is false when the folder already exists, and
                // a folder that truly could not be made shows up as an exception when the stream
                // opens.
                File dir = new File(dirPath + "/full_web_page_screenshot");

                dir.mkdirs();
                File file = new File(dir, name);
                // An existing file is never overwritten, and on this false return the caller
                // leaves the counter unchanged.
                if (file.exists()) {
                    Toast.makeText(MainActivity.this, "Image file is already exists.", Toast.LENGTH_LONG).show();
                    return false;
                }

                outStream = new FileOutputStream(file);
                // The quality value 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
                // Asks the media scanner to index the new file so gallery apps can see it; the
                // scan completes asynchronously and its callback only logs.
                MediaScannerConnection.scanFile(MainActivity.this, new String[]{file.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                Log.d(TAG, "Scanned " + path + ":");
                                Log.d(TAG, "-> uri=" + uri);
                            }
                        });
                Toast.makeText(MainActivity.this, "Image is Saved to External Storage.", Toast.LENGTH_LONG).show();
                imagePath = file.toString();
                return true;
            } else {
                Toast.makeText(MainActivity.this, "External Storage is not writable.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this, "Failed to Save Image.", Toast.LENGTH_LONG).show();
        } finally {
            try {
                // A second close after the normal one does no harm; this covers the case where
                // compress or flush threw while the stream was still open.
                if (outStream != null) outStream.close();
            } catch (Exception e) {
                // the failure toast above already tells of a failed write
            }
        }
        return false;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means read-write access, so a read-only mount or removed media returns
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
