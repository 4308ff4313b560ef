/*
 * Hosts every screen of the app as fragments over one paint fragment, which is added first with no
 * back-stack entry and so stays underneath. Every other screen goes over it with a back-stack
 * entry through openFragment, and openPaintFragment pops them all before handing the paint
 * fragment a new picture. The activity also holds services its screens call: toasts from any
 * thread, a time-limited interstitial ad, looping music switched by a preference, camera capture
 * into a FileProvider file, sharing a bitmap as PNG, and multipart upload with a progress dialog.
 */
package com.eltaza.paint;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import ads.InterstitialAd;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;
import org.opencv.core.Core;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the paint screen is its base for the activity's whole life, and every other screen
 * opens over it on the back stack, the tabs first.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches for the capture started by takePhoto;
     * REQUEST_CAMERA below is the permission request code that onRequestPermissionsResult matches.
     */
    static final int REQUEST_PHOTO = 1;
    static final int REQUEST_CAMERA = 2;
    /**
     * One minute in milliseconds, the least gap between two interstitial ads.
     */
    static final long AD_INTERVAL = 60 * 1000;
    /**
     * FileProvider authority used for both the camera output file and the shared PNG.
     */
    static final String AUTHORITY = "com.eltaza.paint.fileprovider";

    static {
        // Loads the OpenCV native library when the class is first loaded, before any activity
        // instance exists.
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    Bitmap bmpGet;
    PaintFragment paint_fragment;
    SharedPreferences mPreferences;
    MediaPlayer mPlayer;
    String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means no fragments are restored after
        // recreation, so the fragments added below are the only ones.
        super.onCreate(null);
        util.c = this;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        paint_fragment = new PaintFragment();
        paint_fragment.act = this;
        paint_fragment.fname = "empty";
        paint_fragment.fg_open = true;
        // Added without addToBackStack, so no back press or pop can remove the paint fragment.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, paint_fragment).commit();
        // The tabs go over it with a back-stack entry, so they are the first screen the user sees.
        openTabFragment();
        if (mPreferences.getBoolean(util.play_mus_key, false)) startMusic();
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null) mPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // With nothing on the back stack only the paint fragment is showing; instead of finishing,
        // back reopens the tabs, so back never leaves the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) openTabFragment();
        else super.onBackPressed();
    }

    void openFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .addToBackStack(null).commit();
    }

    void openTabFragment() {
        TabFragment fragment = new TabFragment();
        fragment.act = this;
        openFragment(fragment);
    }

    void openPaintFragment(String name, boolean fg_photo) {
        // Pops every back-stack entry, the first included, so only the paint fragment is left
        // before it is given the new picture.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        paint_fragment.fname = name;
        paint_fragment.fg_photo = fg_photo;
        paint_fragment.loadPic();
    }

    void openWebNewFragment(JSONObject book) {
        WebNewFragment fragment = new WebNewFragment();
        fragment.act = this;
        fragment.book = book;
        openFragment(fragment);
    }

    void openSearchFragment() {
        SearchFragment fragment = new SearchFragment();
        fragment.act = this;
        openFragment(fragment);
    }

    void openCreateFragment() {
        CreateFragment fragment = new CreateFragment();
        fragment.act = this;
        paint_fragment.fg_photo = false; // its result is handed to the paint view as a picture
        openFragment(fragment);
    }

    void openImageFragment(String url) {
        ImageFragment fragment = new ImageFragment();
        fragment.act = this;
        fragment.url_main = url;
        openFragment(fragment);
    }

    /** A toast; callers may be on any thread. */
    void showText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Takes a string resource id and goes through showText, so it too may be called from any
     * thread.
     */
    void showError(int str_id) {
        showText(getString(str_id));
    }

    /** Shows an ad at most once in AD_INTERVAL. */
    void showAD() {
        long now = System.currentTimeMillis();
        if (now - mPreferences.getLong(util.KEY_AD_TIME, 0) < AD_INTERVAL) return;
        // The time is stored before the ad is shown, so the interval runs from this attempt
        // whether or not an ad appears; e.g. stored 100000 and now 150000 give 50000 < 60000, so
        // nothing is shown, and the default 0 lets the first call through.
        mPreferences.edit().putLong(util.KEY_AD_TIME, now).commit();
        InterstitialAd.show(this);
    }

    void musBtn() {
        // Flips the stored music flag; the new value decides whether a new player starts or the
        // current one is released.
        boolean play = !mPreferences.getBoolean(util.play_mus_key, false);
        mPreferences.edit().putBoolean(util.play_mus_key, play).commit();
        if (play) {
            startMusic();
        } else if (mPlayer != null) {
            mPlayer.release();
            // Cleared so onDestroy and a later toggle see no player.
            mPlayer = null;
        }
    }

    void startMusic() {
        mPlayer = MediaPlayer.create(this, R.raw.music);
        // Looping keeps the track playing until the player is released.
        mPlayer.setLooping(true);
        mPlayer.start();
    }

    void checkPermissionPhoto() {
        // Without camera permission a request goes out, and takePhoto then runs only from
        // onRequestPermissionsResult once it is granted; a denial does nothing.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA);
        } else {
            takePhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request gives an empty grantResults, which the length check covers.
        if (requestCode == REQUEST_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePhoto();
    }

    void takePhoto() {
        // Each capture gets a new time-stamped name in internal storage, so earlier photos are not
        // overwritten.
        File file = new File(getFilesDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        // Kept so onActivityResult can open the file the camera wrote; the returned Intent is not
        // used to find it.
        photoPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes to this content URI, and the write grant lets it do so without
        // access to the file path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, AUTHORITY, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture opens the photo, with fg_photo true; a cancel leaves the
        // screens as they are.
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK) openPaintFragment(photoPath, true);
    }

    void sharePicture(Bitmap bmp) {
        try {
            // One fixed name, so each share overwrites the file of the one before.
            File file = new File(getFilesDir(), "share.png");
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality of 100 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Uri uri = FileProvider.getUriForFile(this, AUTHORITY, file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser lets the user pick the receiving app, and the read grant goes with the
            // URI to whichever app is picked.
            startActivity(Intent.createChooser(intent, getString(R.string.str_share)));
        } catch (Exception e) {
            e.printStackTrace();
            showError(R.string.str_error_unknown);
        }
    }

    void uploadImageToServer(final ProgressDialog pd, String file, String fname, String user_id, int type,
                             final boolean fg_close) {
        // Multipart POST of the file and its fields; type is sent as text.
        Ion.with(this)
                .load("POST", util.HOST_NAME + "uploads/upload.php")
                .uploadProgressDialog(pd)
                .setMultipartParameter("fname", fname)
                .setMultipartParameter("user_id", user_id)
                .setMultipartParameter("type", "" + type)
                .setMultipartFile("file", new File(file))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // With fg_close false the callback does nothing: the dialog stays open and
                        // no toast is shown, whatever the outcome.
                        if (!fg_close) return;
                        pd.dismiss();
                        // Success means only that the request finished without an exception; the
                        // server's reply text is not checked.
                        showError(e == null ? R.string.str_upload_done : R.string.str_error_internet);
                    }
                });
    }
}
