/*
 * Gathers static helpers: extracting zip archives into a sibling folder, queuing downloads through
 * the system DownloadManager with their ids kept in default shared preferences, pixel-level
 * collision tests between bitmaps placed by rectangles, rectangle placement math, and small
 * conveniences for logging, alerts, sound, network state and email checks. The download helpers
 * share state through preferences: download saves the id under the item's key, and
 * getDownloadStatus reads it back to query the manager. Collision testing rejects pairs whose
 * rectangles do not overlap before it scans pixels.
 */
package com.torlazo.qualitytime.utils;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;

import com.torlazo.qualitytime.utils.iab.Purchase;
import com.torlazo.qualitytime.utils.parse.objects.ParsePurchaseItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utilities {
    
    /**
     * Multiplies by the font scale density and truncates: scale 1.5 and 15sp give 22.5, returned
     * as 22.
     */
    public static int spToPx(Context context, int sp) {
        float scale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) ((double)scale * sp);
    }
    
    /**
     * Extracts every entry of the archive at filePath into the folder named by getUnzippedPath;
     * returns true only if the whole archive is read with no IOException, otherwise prints the
     * stack trace and returns false, leaving any entries already written on disk.
     */
    public static boolean unzip(Context context, String filePath) {
        boolean success = false;
        try {
            File unzipped = getUnzippedPath(filePath);
            if (!unzipped.exists()) {
                unzipped.mkdirs();
            }
            
            InputStream is = new FileInputStream(filePath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;

                String filename = ze.getName();

                File outFile = new File(unzipped, filename);
                // The trailing separator matters: for folder /data/zbook.zip, an entry resolving
                // to /data/zbook.zip2/x would pass a bare prefix test but fails this one, as does
                // any entry using ".." to climb out.
                String basePath = unzipped.getCanonicalPath() + File.separator;
                if (!outFile.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Zip entry outside target directory: " + filename);
                }
                // A folder entry only makes its folder; a file in a subfolder may come first.
                if (ze.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                // outFile lies under the target folder here, so it always has a parent to create.
                outFile.getParentFile().mkdirs();

                FileOutputStream fout = new FileOutputStream(outFile);
                // Each pass writes exactly the count bytes just read, and resetting the stream
                // keeps it from growing across the entry.
                while ((count = zis.read(buffer)) != -1)  {
                    baos.write(buffer, 0, count);
                    byte[] bytes = baos.toByteArray();
                    fout.write(bytes);             
                    baos.reset();
                }

                fout.close();  
                zis.closeEntry();
            }          

            zis.close();
            success = true;
            
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }
    
    /**
     * Puts a "z" before the file name in the same folder: /data/files/book.zip gives
     * /data/files/zbook.zip.
     */
    public static File getUnzippedPath(String orig) {
        File origFile = new File(orig);
        return new File(origFile.getParent() + "/z" + origFile.getName());
    }
    
    /**
     * Queues the item's URL into the app's external files folder as "b-" plus its object id and
     * saves the returned id under the item's download key; with a null or empty URL it stores
     * nothing and returns -1.
     */
    public static long download(Context context, ParsePurchaseItem item) {
        long downloadReference = -1;
        String url = item.getUrl();
        
        if (url != null && url.length() > 0) {
	        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
	        request.setDestinationInExternalFilesDir(context, null, 
	        		"b-" + item.getObjectId());

	        //Setting title of request
	        request.setTitle(item.getTitle());
	        request.setVisibleInDownloadsUi(false);

	        downloadReference = downloadManager.enqueue(request);
	        
	        // save downloadId in preferences
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        SharedPreferences.Editor editor = prefs.edit();
	        editor.putLong(item.getDownloadIdKey(), downloadReference);
	        editor.commit();
        }
        
        return downloadReference;
    }
    
    public static boolean isFinishedDownloading(Context context, String downloadIdKey) {
        return getDownloadStatus(context, downloadIdKey) == DownloadManager.STATUS_SUCCESSFUL;
    }
    
    /**
     * Returns the DownloadManager status of the saved id, or -1 when no id is saved or the manager
     * no longer has a row for it.
     */
    public static int getDownloadStatus(Context context, String downloadIdKey) {
        // check if it exists in preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long downloadReference = prefs.getLong(downloadIdKey, -1);
        int status = -1;
        if (downloadReference != -1) {
            // check if over
            DownloadManager downloadManager = (DownloadManager)
            		context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadReference);
            
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            c.close();
        }
        return status;
    }
    
    public static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // Any non-null payload passes, including an empty one.
        return payload != null;
    }
 
    public static void alert(Context context, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(context);
        bld.setMessage(message);
        // A null listener means the button only dismisses the dialog.
        bld.setNeutralButton("OK", null);
        
        bld.create().show();
    }
 
    public static void logD(String message) {
        Log.d("QTL_DEBUG", message);
    }
    
    /**
     * Centers a w by h box on (x, y): x 100 and w 40 give left 80 and right 120.
     */
    public static void setRectCentered(RectF rect, float x, float y, float w, float h) {
        rect.left = x - w * 0.5f;
        rect.right = x + w * 0.5f;
        rect.top = y - h * 0.5f;
        rect.bottom = y + h * 0.5f;
    }
    
    /**
     * Places (x, y) three quarters across and down the box: x 100, w 40 give left 70 and right
     * 110.
     */
    public static void setRectBottom(RectF rect, float x, float y, float w, float h) {
        rect.left = x - w * 0.75f;
        rect.right = x + w * 0.25f;
        rect.top = y - h * 0.75f;
        rect.bottom = y + h * 0.25f;
    }
    
    /**
     * Note the height-before-width order; scales the size by the smaller ratio and keeps the
     * rectangle's center. Example: a 200 by 100 rectangle with w 50 and h 50 gives scale min(4, 2)
     * = 2, so a 100 by 100 box centered in it.
     */
    public static void setRectFitCentered(RectF rect, float h, float w) {
        // scale to fit 
        float scalex = rect.width() / w;
        float scaley = rect.height() / h;
        float scale = Math.min(scalex, scaley);
        h *= scale;
        w *= scale;
        
        setRectCentered(rect, rect.centerX(), rect.centerY(), w, h);
    }
    
    /**
     * Same placement as setRectCentered but returns a new rectangle, again with height before
     * width.
     */
    public static RectF createRectForBitmap(float x, float y, float h, float w) {
        float left = x - w * 0.5f;
        float right = x + w * 0.5f;
        float top = y - h * 0.5f;
        float bottom = y + h * 0.5f;
        return new RectF(left, top, right, bottom);
    }
    
    /**
     * nax, nay, ha and wa (likewise for b) select a frame inside the bitmap: sampling shifts right
     * by nay frames of width wa and down by nax frames of height ha. Screen points map to bitmap
     * pixels one to one, so the rectangle is assumed to match the frame size unscaled.
     */
    public static boolean isColliding(RectF ra, Bitmap ba, int nax, int nay, int ha, int wa, 
                                      RectF rb, Bitmap bb, int nbx, int nby, int hb, int wb) {
        logD(">>> isColliding " + ra + " " +  rb);
        if (!RectF.intersects(ra, rb)) return false;
        logD(">>> intersects");
        
        int pa, pb;
        Rect bounds = getCollisionBounds(ra, rb);
        
        logD(">>> bounds = " + bounds);
        
        // Check every point within the intersection bounds
        for (int i = bounds.left; i < bounds.right; i++) {
            for (int j = bounds.top; j < bounds.bottom; j++) {
 
                // Get the pixels of each bitmap for the current 'i,j'
                // point being checked
                pa = getBitmapPixel(ba, ra, i, j, nax, nay, ha, wa);
                pb = getBitmapPixel(bb, rb, i, j, nbx, nby, hb, wb);
 
                // If both pixels are filled, there is collision
                if (isFilled(pa) && isFilled(pb)) {
                    logD(">>> intersect");
                    return true;
                }
            }
        }
        logD(">>> not intersect");
        
        // If no collision, return false
        return false; 
    }

    /**
     * Example: rect.left 50, i 60, nay 2 and width 32 give x = 10 + 64 = 74.
     */
    private static int getBitmapPixel(
            Bitmap bmp,
            RectF rect,
            int i, int j,
            int nax, int nay, 
            int height, int width){
 
        // translate into bitmap local coordinates (from 0,0)
        int x = (int) (i - rect.left + nay * width);
        int y = (int) (j - rect.top + nax * height);

 
        // Check this pixel is within the bounds
        // of the bitmap, and return 0 / transparent if it's outside of them.
        int pixel = 0;
        // Points outside the bitmap read as 0, which isFilled treats as empty.
        if(
            x >= 0 &&
            x < bmp.getWidth() &&
            y >= 0 &&
            y < bmp.getHeight()){

            // Get the colour for this pixel
            pixel = bmp.getPixel(x, y);
        }
        return pixel;
    }
    
    public static boolean isFilled(int pixel){
        // Only an all-zero ARGB value counts as empty, so a fully transparent pixel with color
        // bits still counts as filled.
        return pixel != 0;
    }

    /**
     * Truncates the overlap to whole pixels: (0,0,10.7,10) and (5.5,2,20,20) give (5,2,10,10).
     */
    private static Rect getCollisionBounds(RectF rect1, RectF rect2){
        int left      = (int)Math.max(rect1.left, rect2.left);
        int top       = (int)Math.max(rect1.top, rect2.top);
        int right     = (int)Math.min(rect1.right, rect2.right);
        int bottom    = (int)Math.min(rect1.bottom, rect2.bottom);
        return new Rect(left, top, right, bottom);
    }
    
    /**
     * Clamps cur into [min, max]: bound(0, 10, 15) is 10 and bound(0, 10, -3) is 0; if min exceeds
     * max, max wins.
     */
    public static int bound(int min, int max, int cur) {
        return Math.min(max, Math.max(min, cur));
    }
    
    public static float bound(float min, float max, float cur) {
        return Math.min(max, Math.max(min, cur));
    }
    
    /**
     * Walks a steep diagonal, one column per two rows, from the top-left and returns the first
     * filled pixel; a 10 by 10 bitmap tests (0,0), (1,2), (2,4), (3,6) and (4,8), and if all are
     * empty it returns the bottom-right corner.
     */
    public static Point getLocationX(Bitmap bitmap) {
        int H = bitmap.getHeight();
        int W = bitmap.getWidth();
        
        int x, y;
        for (x = 0, y = 0; x < W && y < H; x++, y += 2) {
            int pixel = bitmap.getPixel(x, y);
            if (isFilled(pixel)) {
                return new Point(x, y);
            }
        }
        return new Point(W - 1, H - 1);
    }
    
    public static boolean hasNetAccess(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
    
    public static void playSound(Context context, int resId, float volume) {
        MediaPlayer mp = MediaPlayer.create(context, resId);
        // The same volume, normally 0 to 1, goes to both channels.
        mp.setVolume(volume, volume);
        // Each sound gets its own player, released once it has played.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
            }
        });
        mp.start();
    }
    
    public static void playSound(Context context, int resId) {
        playSound(context, resId, 1.f);
    }
    
    public static boolean isValidEmailAddress(String email) {
        // Null or empty input returns false before the pattern is tried.
        return !(email == null || email.length() == 0) && 
                Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

}
