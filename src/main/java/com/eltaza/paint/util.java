/*
 * Static helpers for a painting app. They resolve and create folders under the app's private files
 * directory, cache a per-install id, and load, scale, capture and save bitmaps. They also convert
 * between dp and pixels, hand out fixed colour palettes and SVG pattern paths, and serialize
 * objects to files. Most helpers read the shared static context c, so callers must assign it
 * before using them. setScreenSize copies the display size into static fields that other code can
 * read.
 */
package com.eltaza.paint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

/**
 * Every member is static except getAlbumStorageDir and convertPixelsToDp, which need a util
 * instance even though they keep no instance state.
 */
public class util {
    /**
     * Shared context read by setScreenSize, the folder getters, goToRate, getAppPath, writeFile,
     * the one-argument convertDpToPixel and convertPixelsToDp; while it is null those calls throw
     * NullPointerException.
     */
    static Context c;
    /**
     * Ends with a slash, so a relative name can be appended directly.
     */
    static final String HOST_NAME = "https://coloring-host.example/cb/";
    /**
     * Both stay zero until setScreenSize runs, and only that method writes them here, so later
     * display changes are not seen until it is called again.
     */
    static int screenWidth;
    static int screenHeight;

    // Per-install id, generated once and kept in shared preferences.
    public static String getID(Context context) {
        // Locking on the class makes two threads that call this at the same time for the first
        // time read or create the same id instead of each generating one.
        synchronized (util.class) {
            // After the first call the in-memory copy answers, and the preferences file is not
            // read again.
            if (uniqueID == null) {
                SharedPreferences sharedPrefs = context.getSharedPreferences(
                        PREF_UNIQUE_ID, Context.MODE_PRIVATE);
                uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
                if (uniqueID == null) {
                    // A new random UUID is made only when the preferences hold none, so the id
                    // survives restarts and changes only when the app data is cleared.
                    uniqueID = UUID.randomUUID().toString();
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putString(PREF_UNIQUE_ID, uniqueID);
                    // commit writes synchronously before the id is returned, so a value handed out
                    // is already on disk.
                    editor.commit();
                }
            }
            return uniqueID;
        }
    }
    /**
     * The same string names both the preferences file and the key inside it.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Filled lazily by getID and only read or written inside its synchronized block.
     */
    private static String uniqueID = null;

    /**
     * Reads widthPixels and heightPixels from the display metrics of the shared context.
     */
    static void setScreenSize(){
        final DisplayMetrics metrics;
        final Resources res = c.getResources();
        metrics = res.getDisplayMetrics();
        screenWidth=metrics.widthPixels;
        screenHeight=metrics.heightPixels;
    }

    static int rnd(int size) {
        // Returns a value from 0 to size minus 1 using the shared Random. For example, rnd(9) can
        // return 0 through 8. size must be positive, or nextInt throws IllegalArgumentException.
        return random.nextInt(size);
    }

    /**
     * Builds <files>/img and tries to create it. mkdirs returns false when the folder already
     * exists as well as when creation fails, so the logged line by itself does not mean failure.
     * The absolute path is returned either way.
     */
    public static String getImagesFolder() {
        File dir = new File(c.getFilesDir(), "img");
        boolean success = dir.mkdirs();
        if (!success) {
            Log.e("", "Directory not created");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Same steps as getImagesFolder for the svg subfolder.
     */
    public static String getSvgFolder() {
        File dir = new File(c.getFilesDir(), "svg");
        boolean success = dir.mkdirs();
        if (!success) {
            Log.e("", "Directory not created");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Same steps as getImagesFolder for the saved subfolder.
     */
    public static String getSavedFolder() {
        File dir = new File(c.getFilesDir(), "saved");
        boolean success = dir.mkdirs();
        if (!success) {
            Log.e("", "Directory not created");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Makes a subfolder of the shared public Pictures directory on external storage rather than in
     * app-private storage, and returns the File whether or not mkdirs succeeded.
     */
    public File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        boolean success = file.mkdirs();
        if (!success) {
            Log.e("", "Directory not created");
        }
        return file;
    }

    static void goToRate() {
        try {
            // The market scheme URI carries the app's own package name, so the store opens on this
            // app's page.
            String rstr = "market://details?id=" + c.getPackageName();
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rstr)));
        } catch (Exception e) {
            // Any failure, such as no installed activity handling the URI, is printed and
            // swallowed, so the caller never sees it.
            e.printStackTrace();
        }
    }

    static String getAppPath() {
        File dir = c.getFilesDir();
        // The trailing separator lets callers append a relative name directly. ReadDataFile relies
        // on that, because it concatenates its folder argument with "settings/settings.txt"
        // without adding one.
        return dir.getAbsolutePath() + File.separator;
    }

    static void writeFile(String fname, int ResId){
        try {
            File dir = c.getFilesDir();
            String dir_name = dir.getAbsolutePath();
            Log.i("WRITE FILE", "UTIL: FILE:" + dir_name);
            String newfile = dir_name + File.separator + fname;
            // Decodes the drawable resource at its density-scaled size; if decoding yields null,
            // the compress call below throws and is caught by the outer handler.
            Bitmap bm = BitmapFactory.decodeResource(c.getResources(), ResId);
            // Opening the stream creates or overwrites <files>/fname, and try-with-resources
            // closes it after the flush.
            try (FileOutputStream fos = new FileOutputStream(newfile)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Returns null if reading or closing the stream fails.
    static String convertStreamToString(InputStream is) {
        String s = null;
        BufferedReader reader = new
                BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // Each line gets "\n" whatever its original ending. For example, "a\r\nb" becomes
                // "a\nb\n", so the result always ends with a newline unless the stream was empty,
                // which gives "".
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            return s;
        } finally {
            try {
                // The stream is closed in every case. A failure while closing also returns null,
                // even when all lines were read.
                is.close();
            } catch (IOException e) {
                return s;
            }
        }
        s = sb.toString();
        return s;
    }

    static String ReadDataFile(String work_folder){
        String rdata = "";
        try {
            // work_folder must end with a separator. With getAppPath() as the argument, the file
            // read is <files>/settings/settings.txt.
            String check_fname = work_folder + "settings/settings.txt";
            File checkFile = new File(check_fname);
            boolean fileExists = checkFile.exists();
            // A missing file leaves the result as "", while a read failure inside
            // convertStreamToString gives null, so callers must handle both.
            if (fileExists) {
                InputStream fis = new FileInputStream(check_fname);
                rdata = convertStreamToString(fis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rdata;
    }


    /**
     * Appends two fixed names without clearing the list first, so calling it twice on the same
     * list adds each name twice.
     */
    public static void MakeList(ArrayList<String> imageList) {
        imageList.add("im02");
        imageList.add("test");
    }

    public static Bitmap getResizedBitmap(int targetW, int targetH,
                                          String imagePath) {
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.min(photoW / targetW, photoH / targetH);

        // Decode the image file into a Bitmap of about the target size
        bmOptions.inJustDecodeBounds = false;
        // The decoder rounds the sample size down to a power of two. So 3 becomes 2, and the
        // 2000x1500 file decodes at 1000x750.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        // The second pass decodes the sampled pixels and returns null if the file cannot be
        // decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);

        return bitmap;
    }

    public static float convertDpToPixel(Context ctx, float dp){
        Resources resources = ctx.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline. On a 480 dpi screen, 10 dp becomes 10 *
        // 3 = 30 px.
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Same formula as the overload above, but it uses the shared context c instead of a passed
     * one.
     */
    public static float convertDpToPixel(float dp){
        Resources resources = c.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    public float convertPixelsToDp(float px){
        Resources resources = c.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: 30 px on a 480 dpi screen gives 30 / 3 = 10 dp.
        float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return dp;
    }


    /**
     * A single generator shared by rnd.
     */
    static Random random = new Random();
    static String KEY_AD_TIME = "KEY_AD_TIME";
    static int MAX_BUFFERS = 10;
    public static String play_mus_key = "play_mus";

    static float scale = 1F;

    public static int color_set1[] = {-65536, -16776961, -256, -43776, -16711681, -3872767, -3997208, -16777216, -1};
    public static int color_set2[] = {-9841945, -5776424, -2038580, -817616, -366336, -113819, -221798, -406099, -3618647};
    public static int color_set3[] = {-11181456, -11612732, -3672988, -38037, -3912360, -8958152, -928593, -1251890, -3809060};
    public static int color_set4[] = {-7593192, -10580886, -7821730, -4213926, -867238, -339831, -25509, -695478, -12877437};
    public static int color_set5[] = {-4407892, -3162585, -1039243, -12899016, -10600145, -201802, -8863576, -1017832, -1005520};
    public static int color_set6[] = {-12697273, -289, -2114967, -10867154, -12211528, -1976462, -330575, -15062229, -13426142};
    public static int color_set7[] = {-16777216, -14671840, -11579569, -9079435, -7237231, -5658199, -3158065, -855310, -1};
    public static int color_set8[] = {-4386592, -645888, -36864, -11890462, -22272, -11476030, -3584, -4658810, -10356664};
    public static int color_set9[] = {-16726807, -6618116, -16717876, -65366, -10551453, -44968, -25836, -16720640, -5632};
    public static int color_set10[] = {-517039, -2089383, -40039, -21075, -1941151, -4379347, -2359233, -8126464, -65536};
    public static int color_set11[] = {-418505, -623831, -211125, -1074131, -1344971, -896488, -535930, -3451361, -5141387};
    public static int color_set12[] = {-5141387, -73507, -145985, -221515, -432735, -2151016, -5234305, -8709768, -11922836};
    public static int color_set13[] = {-3102614, -5141387, -6786478, -7244492, -7973834, -8044032, -9945594, -10675949, -12575479};
    public static int color_set14[] = {-68965, -3504, -465124, -3220921, -2438656, -720979, -458924, -16384, -678365};
    public static int color_set15[] = {-3019598, -3613772, -5911937, -4919946, -8325888, -10238720, -11165952, -12225259, -14007284};
    public static int color_set16[] = {-4327681, -11223809, -12938753, -8981761, -15619651, -11890462, -16754498, -16743800, -15849077};
    public static int color_set17[] = {-85761, -3306781, -4774401, -9764407, -494610, -1810280, -2024532, -5764417, -6483854};
    public static int colTB[] = {
            -52, -103, -154, -205, -256, -3355648, -13210, -13312, -13261, -3368704, -3368653,
            -6724096, -26368, -26317, -3368602, -3381760, -6724045, -10079488, -13159, -26266, -39424, -3381709,
            -6737152, -10092544, -39373, -3394816, -52480, -65536, -3407872, -6750208, -13108, -26215, -39322, -52429,
            -65485, -3407821, -3368551, -3381658, -3394765, -6737101, -6750157, -13434880, -39271, -52378, -65434,
            -3394714, -6723994, -10079437, -26164, -52327, -65383, -3407770, -6737050, -10092493, -39220, -65332,
            -52276, -3381607, -3407719, -6750106, -13057, -26113, -39169, -52225, -65281, -3394663, -3368500, -3381556,
            -3407668, -3394612, -6750055, -6736999, -3381505, -3394561, -3407617, -6750004, -6723943, -10092442,
            -3368449, -6736948, -6736897, -6749953, -10092391, -10079386, -6723892, -6723841, -10092340, -10079284,
            -10079335, -13434829, -3355393, -6710785, -10079233, -10092289, -13434727, -13434778, -6710836, -10066177,
            -10066228, -10066279, -13421671, -13421722, -13421569, -13434625, -13434676, -13421620, -16777063,
            -16777114, -10053121, -13408513, -16776961, -16777012, -16763956, -16777165, -16750849, -16750900,
            -13408564, -16763905, -16764007, -16764058, -6697729, -13395457, -16737793, -10053172, -13408615, -16750951,
            -10040065, -13382401, -16724737, -13395508, -16737844, -16764109, -6697780, -10040116, -13395559, -10053223,
            -16751002, -13408666, -3342337, -6684673, -10027009, -13369345, -16711681, -16724788, -6684724, -10027060,
            -13369396, -16711732, -13382452, -16737895, -10040167, -13382503, -16724839, -13395610, -16737946,
            -16751053, -10027111, -13369447, -16711783, -13382554, -16724890, -16737997, -6684775, -10027162, -13369498,
            -16711834, -13395661, -16751104, -3342388, -6697831, -10040218, -10053274, -13408717, -16764160, -13369549,
            -16711885, -16711936, -16724992, -13382605, -16724941, -10027264, -10027213, -13369600, -13382656,
            -13395712, -16738048, -3342439, -6684826, -10040320, -10040269, -10053325, -13408768, -6684928, -6684877,
            -6697882, -6697984, -6697933, -10053376, -3342490, -3342592, -3342541, -3355495, -10066381, -13421824,
            -3355546, -3355597, -6710938, -6710989, -6711040, -10066432, -1, -3355444, -6710887, -10066330, -11447983,
            -16777215};


    public static int[] getColorSet(int sn) {
        int colorSet[];
        // Set 1 is the starting value and also the default case, so 0, negative numbers and
        // anything above 16 all select it.
        colorSet = color_set1;
        // sn values 1 through 16 select sets 2 through 17, one higher than sn. For example, sn =
        // 16 returns color_set17 and sn = 17 falls back to color_set1. The shared array itself is
        // returned, so a caller that writes into it changes the palette for every later caller.
        switch (sn) {
            case 1:
                colorSet = color_set2;
                break;
            case 2:
                colorSet = color_set3;
                break;
            case 3:
                colorSet = color_set4;
                break;
            case 4:
                colorSet = color_set5;
                break;
            case 5:
                colorSet = color_set6;
                break;
            case 6:
                colorSet = color_set7;
                break;
            case 7:
                colorSet = color_set8;
                break;
            case 8:
                colorSet = color_set9;
                break;
            case 9:
                colorSet = color_set10;
                break;
            case 10:
                colorSet = color_set11;
                break;
            case 11:
                colorSet = color_set12;
                break;
            case 12:
                colorSet = color_set13;
                break;
            case 13:
                colorSet = color_set14;
                break;
            case 14:
                colorSet = color_set15;
                break;
            case 15:
                colorSet = color_set16;
                break;
            case 16:
                colorSet = color_set17;
                break;


            default:
                colorSet = color_set1;
                break;
        }
        return colorSet;
    }

    // SVG path data of the pattern shape at the given index; empty for unknown indexes.
    static String getPatternString(int pos) {
        String pn = "";
        // Known positions run from 0 to 9. Each case returns right away, so no case falls through
        // into the next.
        switch (pos) {
            case 0:
                pn = "M22.164,0c4.333,0,8.666,0,12.999,0c0,3.333,0,6.666,0,9.999C42.143,7.98,48.858,5.696,56.16,4c0,9.332,0,18.665,0,27.997c-7.687-1.313-14.221-3.777-20.997-6c0,4.333,0,8.666,0,12.999c20.052,4.278,11.456,37.204,19.997,52.993c-5.332,0-10.665,0-15.998,0c-3.259,2.074-4.374,6.292-7.999,7.999c-2.333,0-4.666,0-6.999,0c0-0.333,0-0.666,0-1c-3.543-6.788-13.395-7.269-22.997-7.999C8.727,74.218,0.438,41.6,22.164,38.995c0-4,0-7.999,0-11.999c-5.963-0.775-14.088,4.438-21.998,5C0.827,22.991-1.159,11.34,1.167,4c7.144,1.855,13.46,4.538,20.998,5.999C22.164,6.666,22.164,3.333,22.164,0z";
                return pn;
            case 1:
                pn = "M66.991,0c3,0,6,0,8.999,0c5.427,2.573,8.653,7.345,9.999,13.998c6.726,1.273,11.164,4.834,13.998,9.999c0,3.333,0,6.666,0,9.999c-2.906,5.89-10.654,11.833-19.997,7.999C66.74,53.742,55.244,67.242,41.995,78.99c3.454,9.563-1.164,18.513-7.999,20.997c-3.333,0-6.666,0-9.999,0c-5.426-2.572-8.653-7.345-9.999-13.998C7.345,84.644,2.573,81.417,0,75.99c0-2.999,0-5.999,0-8.999c2.245-7.389,10.951-12.629,20.998-8.998c11.915-12.749,24.247-25.081,36.996-36.996C54.362,10.951,59.603,2.245,66.991,0z";
                return pn;
            case 2:
                pn = "M15.998,0c1.333,0,2.667,0,4,0C31.979,2.591,48.93,2.825,60.992,0c1.333,0,2.666,0,4,0c-4.221,13.444-0.183,35.147-12.999,39.995c5.509,7.823,10.894,15.771,12.999,26.996c2.383-10.558-1.366-25.291,4.999-31.996c0.095-0.1,4.769-4.99,4.999-5c4.031-0.172,5.125,7.644,9.999,8.999c-7.882,6.116-4.221,23.775-4.999,36.995c-4.114,1.886-8.166,3.833-12.999,5c-1.479,10.852-8.851,15.812-17.998,18.997c-5.666,0-11.332,0-16.998,0c-28.51-4.411-16.721-47.974-3-59.992C15.813,35.514,19.94,13.723,15.998,0z";
                return pn;
            case 3:
                pn = "M57.995,98.987c-2.333,0-4.666,0-6.999,0c0-0.333,0-0.666,0-1c-12.24-1.614-8.387-20.344,1-21.997c-4.477-2.332-4.99-7.284-10.999-7.999C33.687,67.122,24.654,75.217,18,73.99c-5.383-0.991-18.19-14.867-17.998-19.997C0.282,46.527,10.175,46.059,13,38.995C13.835,19.833,32.933,18.932,33.998,0c4.498,4.168,6.96,10.371,11.999,13.998c5.77-2.242,12.45-8.864,17.998-7.999c-0.499,7.167-2.864,12.466-2.999,19.998C71.095,37.292,80.89,43.814,90.991,50.993c-8.227,14.104-24.724,19.938-25.997,40.995C62.987,94.647,60.654,96.98,57.995,98.987z";
                return pn;
            case 4:
                pn = "M60.992,0c3.666,0,7.333,0,10.999,0c7.841,3.158,14.335,7.662,16.998,15.998c2.666,0,5.332,0,7.999,0c0,4.666,0,9.332,0,13.998c-1.659,1.674-5.871,0.796-8.999,1c-0.847,11.712,7.067,16.645,4.999,32.996C90.494,83.708,73.76,94.879,56.993,99.987c-6.333,0-12.666,0-18.998,0C21.267,95.462,4.126,82.4,2,62.992c-1.517-13.84,3.698-27.44,14.998-36.996c8.167,9.165,15.756,18.906,34.995,16.998c-2.148-4.832-8.251-9.117-8.999-16.998C41.747,12.833,50.301,3.505,60.992,0z";

                return pn;
            case 5:
                pn = "M63.992,0c1,0,2,0,2.999,0c2.865,6.242,3.041,18.987-0.999,23.997c1.256-0.41,2.043-1.29,1.999-3c2.418,8.43-5.968,14.687-8.999,20.997c1.122-0.211,1.557-1.109,2-2c0.956,7.965-7.673,14.982-8.999,23.997c1.447,5.35,4.567,10.773,1,15.998c-0.935,3.064-5.11,2.888-5.999,5.999c-0.815,6.48,1.372,9.96,3,13.998c-1.333,0-2.666,0-4,0C44.12,91.68,35.461,87.078,31.996,76.99c-5.602-16.307-0.798-36.745,4.999-50.994c1.249-2.178,3.699-2.324,5-4c2.794-3.6,3.507-9.295,6.999-12.998C53.252,4.483,58.54,3.293,63.992,0z";
                return pn;
            case 6:
                pn = "M77.99,0c7.332,0,14.665,0,21.997,0c0,7.666,0,15.332,0,22.997c-1.902,8.43-2.966,17.698-9.999,20.998c-5.075-2.923-7.095-8.903-12.998-10.999c-1.313,0.353-1.572,1.76-2.999,2c3.423,7.242,10.744,10.586,14.998,16.998c-1.427,3.907-4.093,6.573-7.999,7.999c-5.524-5.141-8.993-12.337-16.998-14.998c-0.217,5.084,8.1,9.75,11.998,13.998c-2.139,3.111-4.737,8.877-6.999,8.999c-4.966,0.269-8.547-12.577-14.998-12.998c-2.102,4.781,5.28,7.798,7.999,10.999c-3.5,4.277-4.057,8.84-6.999,8.998c-6.491,0.352-10.716-19.692-14.998-2.999c-2.142,8.35,0.881,24.659-7.999,27.996c-1,0-2,0-3,0c-2.125-7.208-4.616-14.049-6-21.997C15.666,75.323,7.718,73.272,0,70.991c0-1,0-2,0-3c5.232-9.766,24-5.996,33.996-10.998c2.188-5.515-9.277-7.325-8.999-11.999c0.168-2.831,5.973-3.686,7.999-6.999c4.563,1.668,6.684,10.33,11.998,7.999c-2.427-6.238-8.743-8.588-11.998-13.998c2.246-3.086,4.913-5.752,7.999-7.999c2.895,2.759,11.454,14.542,13.998,11.999c3.343-3.343-15.193-14.388-14.998-17.998c0.114-2.121,8.02-6.557,8.999-6.999c5.318,4.457,10.05,14.466,16.999,13.999c4.746-6.187-9.038-8.17-8.999-15.998C60.404,2.412,70.223,2.231,77.99,0z";
                return pn;
            case 7:
                pn = "M100,27.351c0,1.333,0,2.666,0,4c-5.662,31-32.88,40.444-49.994,59.993C32.437,72.251,5.884,62.141,0.013,31.35c0-1.333,0-2.667,0-4C-0.815,0.64,38.012-10.313,50.007,12.353C61.645-10.669,101.065,0.876,100,27.351z";
                return pn;
            case 8:
                pn = "M99.987,51.993c0,3,0,6,0,8.999c-3.86,13.704-11.025,26.425-26.996,28.996c-14.867,2.395-32.629-0.927-48.994-0.999c0.461-3.872,2.588-6.078,6.999-6c-6.441-7.421-6.162-21.747,2-26.996c-6.004,2.137-5.685,6.521-10.999,6.999c-7.688,0.69-11.854-9.99-21.997-7.999c0-1.667,0-3.333,0-5c5.98-3.488,16.192,3.455,16.998-5C12.197,42.796,3.764,44.229,2,38.995c-2.904-12,3.922-22.67,13.998-24.997c-0.197-2.863-0.125-5.457,3-4.999c4.047,2.619,6.62,6.712,11.999,7.999c2.32,16.01,19.651,17.011,31.996,22.997c0.947-5.209-1.926-9.735,0-14.998c2.272-6.212,10.229-9.515,17.998-9.999c3.03,3.996,0.237,7.817,1.999,11.999C86.627,35.629,99.694,39.981,99.987,51.993z";
                return pn;
            case 9:
                pn = "M99.987,34.996c0,1.667,0,3.333,0,5c-8.454,6.544-16.426,13.57-23.997,20.998c0.073,11.881,10.267,25.239,4,33.995c-12.06-2.605-18.945-10.384-28.997-14.998c-12.201,3.131-18.017,12.646-30.996,14.998c-7.423-10.129,5.517-21.909,4-31.995C22.195,51.012,5.439,49.319,0,38.995c0-1.333,0-2.666,0-4c7.709-5.623,24.172-2.492,33.996-5.999C40.983,20.986,40.455,5.459,49.994,0c8.857,5.808,9.552,19.777,14.999,28.997C75.36,32.293,91.898,29.42,99.987,34.996z";
                return pn;
        }
        return pn;
    }

    /**
     * Returns null when the asset cannot be opened or decoded.
     */
    public static Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();
        InputStream istr;
        Bitmap bitmap = null;
        try {
            // The path is relative to the APK's assets folder. An open failure is caught below and
            // leaves the result null.
            istr = assetManager.open(filePath);
            bitmap = BitmapFactory.decodeStream(istr);
            // The stream is closed only when decoding returns normally.
            istr.close();
        } catch (IOException e) {
        }
        return bitmap;
    }


    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        // The bitmap is ARGB_8888, four bytes per pixel, so a 1000x1000 capture takes 4,000,000
        // bytes.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // This local canvas hides the static context c inside this method.
        Canvas c = new Canvas(b);
        // The view is laid out from its own layout params, not from the width and height
        // arguments. Anything drawn outside the bitmap's bounds is cut off, and a view without
        // layout params throws NullPointerException here.
        v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
        v.draw(c);
        return b;
    }


    public static Bitmap screenBitmap(Activity act) {

        View rootView = act.getWindow().getDecorView().getRootView();
        // The cache must be enabled before getDrawingCache can return a rendered image of the
        // whole window.
        rootView.setDrawingCacheEnabled(true);
        // A copy is taken before the cache is disabled, because disabling the cache releases the
        // bitmap that getDrawingCache returned.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }


    public static void saveToFileObj(Context context, String file, Object fobj){
        // Opening the stream creates or overwrites the file at the given path. Both streams are
        // closed in reverse order, even on failure.
        try (FileOutputStream fos=new FileOutputStream (file);
             ObjectOutputStream oos=new ObjectOutputStream (fos)) {
            // Uses Java serialization, so the object and everything it references must be
            // Serializable. Otherwise NotSerializableException, an IOException, is printed here,
            // and the file can be left partly written.
            oos.writeObject(fobj);
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }

    public static Object readFromFileObj(Context context, String file){
        Object obj=null;
        try (FileInputStream fis=new FileInputStream(file);
             ObjectInputStream ois=new ObjectInputStream(fis)) {
            // The caller must cast the result to the stored type.
            obj=ois.readObject();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        catch (ClassNotFoundException e){
            e.printStackTrace();
        }
        // Null is returned for a missing or unreadable file, for a class that cannot be found, and
        // when the stored object itself was null, so callers cannot tell these cases apart.
        return obj;
    }




}
