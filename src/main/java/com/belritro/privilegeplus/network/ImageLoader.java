/*
 * Loads bitmaps from URLs on background threads and keeps each one in a shared in-memory LRU cache
 * and as a PNG file in the app cache directory, both keyed by the name getCacheId builds.
 * queueImageRequest creates an ImageRequest whose thread tries memory, then disk, then the
 * network, optionally fits the result into a width/height box, and posts it to the ImageView on
 * the UI thread only while the view's tag still equals the request position. copyTexturesToCache
 * writes bundled raw images to disk and queues downloads of the fixed images; the getter methods
 * later read those files back and fit them into 75- or 200-pixel boxes. Every path that touches
 * the memory cache calls initCache first.
 */
package com.belritro.privilegeplus.network;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belritro.privilegeplus.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {
    /**
     * Shared by all requests, created lazily by initCache, with capacity and entry sizes both
     * counted in kilobytes.
     */
    private static LruCache<String, Bitmap> sBitmapCache;

    /**
     * Synchronized so two loader threads that both see null cannot each create a cache and lose
     * entries put into the other. Example: a 256 MB heap limit gives 262144 KB, so the cache holds
     * 32768 KB of bitmaps.
     */
    public static synchronized void initCache(){
        if (sBitmapCache == null) {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = maxMemory / 8;
            sBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                // Must report kilobytes to match the capacity unit; otherwise every bitmap would
                // count as one entry. Example: a 500x700 ARGB_8888 bitmap is 1,400,000 bytes,
                // counted as 1367.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.

                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * These negative ids take the place of a showtime id in getCacheId, giving each fixed image
     * its own file name, e.g. -1 with reticle.png yields "-1_reticle".
     */
    private static final long RETICLE_ID = -1;
    private static final long COUNT_1_ID = -2;
    private static final long COUNT_2_ID = -3;
    private static final long COUNT_3_ID = -4;

    private static final String RETICLE_URL = "cdn.theatre-skins.example/TheatreSkins/reticle.png";
    private static final String COUNT_1_URL = "cdn.theatre-skins.example/TheatreSkins/count1.png";
    private static final String COUNT_2_URL = "cdn.theatre-skins.example/TheatreSkins/count2.png";
    private static final String COUNT_3_URL = "cdn.theatre-skins.example/TheatreSkins/count3.png";

    /**
     * File names used as they stand in the cache directory for the bundled exit images, not built
     * through getCacheId.
     */
    private static final String EXIT_ID = "exit";
    private static final String EXIT_RIGHT_ID = "right_exit";
    private static final String EXIT_LEFT_ID = "left_exit";

    private static String getCacheId(long showtimeId, String imageUrl){
        String id = ""+showtimeId;
        try{
            String fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1, imageUrl.lastIndexOf("."));
            id = showtimeId+"_"+fileName;
        }catch(Exception ex){

        }

        return id;
    }

    /**
     * Holds the activity and views weakly so a pending download does not keep them alive;
     * mPosition is compared with the ImageView's Integer tag to tell whether the view has since
     * been bound to another position.
     */
    private static class ImageRequest {
        WeakReference<ImageView> mImageView;
        WeakReference<TextView> mTextView;
        WeakReference<Activity> mActivity;
        int mPosition;
        String mImageUrl;
        String mCacheName;
        int mWidth;
        int mHeight;

        /**
         * A width and height of -1 mean no fitting; only the height is checked for that.
         */
        public ImageRequest(Activity activity, ImageView view, TextView textView, int position, String imageUrl, long showtimeId, int width, int height) {
            mActivity = new WeakReference<Activity>(activity);
            mImageView = new WeakReference<ImageView>(view);
            mTextView = new WeakReference<TextView>(textView);
            mPosition = position;
            mImageUrl = imageUrl;
            mCacheName = ImageLoader.getCacheId(showtimeId, imageUrl);
            mWidth = width;
            mHeight = height;
        }

        /**
         * Each request gets its own new thread; nothing limits how many run at once.
         */
        public void start() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // With no URL there is nothing to load, so only the text view is shown.
                    if (mImageUrl == null) {
                        mActivity.get().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mTextView!=null && mTextView.get()!=null) {
                                    mTextView.get().setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        return;
                    }
                    try {
                        // A malformed URL throws here, before any cache lookup, and lands in the
                        // outer catch.
                        URL url = new URL(mImageUrl);

                        // With no ImageView, as for the prefetches in copyTexturesToCache, the
                        // text view is shown but loading continues so the caches still get filled.
                        if (mImageView == null) {
                            mActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mTextView!=null && mTextView.get()!=null) {
                                        mTextView.get().setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        } else {
                            ImageView view = mImageView.get();
                            // A vanished view or one whose tag no longer matches shows the text
                            // view, yet the load carries on to fill the caches; the tag must be an
                            // Integer or the cast throws into the outer catch.
                            if (view == null || ((Integer) view.getTag()) != mPosition) {
                                mActivity.get().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mTextView!=null && mTextView.get()!=null) {
                                            mTextView.get().setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }

                        initCache();

                        Bitmap bm = null;
                        // Memory cache is tried first; a miss leaves bm null.
                        if (mCacheName != null) {
                            bm = sBitmapCache.get(mCacheName);
                        }

                        // Disk is tried second, and a decoded file is promoted into the memory
                        // cache; any read failure is swallowed so the code falls through to the
                        // network.
                        if (bm == null && mActivity.get() != null && mCacheName != null) {
                            try {
                                File dir = mActivity.get().getCacheDir();

                                File imageFile = new File(dir, mCacheName);
                                if (imageFile.exists()) {
                                    FileInputStream fin = new FileInputStream(imageFile);
                                    bm = BitmapFactory.decodeStream(fin);
                                    fin.close();

                                    if (mCacheName != null) {
                                        sBitmapCache.put(mCacheName, bm);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }

                        // Network is the last source, with 15-second connect and read timeouts.
                        if (bm == null) {
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setConnectTimeout(15 * 1000);
                            connection.setReadTimeout(15 * 1000);
                            connection.setDoInput(true);

                            connection.connect();
                            InputStream in = connection.getInputStream();
                            Bitmap unscaledBm;
                            try {
                                unscaledBm = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                                connection.disconnect();
                            }

                            bm = unscaledBm;


                            // Caps the height at 700 while keeping the aspect ratio, e.g.
                            // 1000x1400 gives ratio 2.0 and 500x700; the width is truncated by the
                            // int cast.
                            if (unscaledBm.getHeight() > 700) {
                                float ratio = unscaledBm.getHeight() / 700f;
                                bm = Bitmap.createScaledBitmap(unscaledBm, (int) (unscaledBm.getWidth() / ratio), 700, false);
                            }

                            // The capped but unfitted bitmap is cached, so later requests for
                            // other box sizes can fit it again from the cache.
                            if (mCacheName != null) {
                                sBitmapCache.put(mCacheName, bm);
                            }

                            try {
                                if (bm != null && mActivity.get() != null) {
                                    File dir = mActivity.get().getCacheDir();
                                    File file = new File(dir, mCacheName);
                                    // An existing file is never overwritten, so the first copy
                                    // written under a name stays on disk.
                                    if (!file.exists()) {
                                        file.createNewFile();
                                        FileOutputStream fos = new FileOutputStream(file);
                                        bm.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos);
                                        fos.close();
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Fits the bitmap inside mWidth x mHeight keeping its aspect ratio: the
                        // smaller ratio wins and the other side is recomputed. Example: 500x700
                        // into 300x300 gives ratios 0.6 and about 0.4286, so the result is
                        // 214x300.
                        if (mHeight != -1) {
                            int bWidth = bm.getWidth();
                            int bHeight = bm.getHeight();
                            float widthRatio = mWidth / (float) bWidth;
                            float heightRatio = mHeight / (float) bHeight;
                            int newWidth = mWidth;
                            int newHeight = mHeight;

                            if (widthRatio < heightRatio) {
                                newHeight = (int) (bHeight * widthRatio);
                            } else {
                                newWidth = (int) (bWidth * heightRatio);
                            }

                            bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
                        }
                        // Views may only be touched on the UI thread, so the result is posted
                        // there.
                        if (mActivity != null && mActivity.get() != null) {
                            final Bitmap finalBm = bm;
                            mActivity.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (mImageView == null) {
                                            return;
                                        }
                                        // Checked again on the UI thread because the view may have
                                        // been collected or rebound while the bitmap was loading.
                                        ImageView view = mImageView.get();
                                        if (view == null) {
                                            return;
                                        } else if (((Integer) view.getTag()) != mPosition) {
                                            return;
                                        }
                                        view.setImageBitmap(finalBm);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any failure logs the URL and shows the text view, if the activity is
                        // still alive.
                        Logger.protectedWarning("Image Loader", mImageUrl);
                        Activity activity = mActivity != null ? mActivity.get() : null;
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(mTextView!=null && mTextView.get()!=null) {
                                        mTextView.get().setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Passes -1 for both sizes, so the bitmap is shown only height-capped at 700, not fitted.
     */
    public static void queueImageRequest(Activity activity, ImageView view, TextView textView, int position, String imageUrl, long showtimeId) {
        ImageRequest req = new ImageRequest(activity, view, textView, position, imageUrl, showtimeId, -1, -1);
        req.start();
    }

    public static void queueImageRequest(Activity activity, ImageView view, TextView textView, int position, String imageUrl, long showtimeId, int width, int height) {
        ImageRequest req = new ImageRequest(activity, view, textView, position, imageUrl, showtimeId, width, height);
        req.start();
    }

    /**
     * Writes three bundled raw images to the cache directory as PNGs unless already present, then
     * queues downloads of four fixed images with no views so they land on disk for the getter
     * methods. An exception during the copies skips the remaining copies, but the downloads are
     * still queued because they follow the catch.
     */
    public static void copyTexturesToCache(Activity activity){

        try{
            initCache();

            /******* EXIT *********/
            int resId = activity.getResources().getIdentifier("exit", "raw", activity.getPackageName());
            // A missing resource makes getIdentifier return 0, which openRawResource rejects,
            // ending the copy step in the catch.
            InputStream is = activity.getResources().openRawResource(resId);
            Bitmap bm = BitmapFactory.decodeStream(is);

            if(bm != null) {
                File dir = activity.getCacheDir();
                File file = new File(dir, EXIT_ID);
                if (!file.exists()) {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos);
                    fos.close();
                }
            }
            is.close();

            /*************** Left Exit *************/
            resId = activity.getResources().getIdentifier("left_exit", "raw", activity.getPackageName());
            is = activity.getResources().openRawResource(resId);
            bm = BitmapFactory.decodeStream(is);
            if(bm != null) {
                File dir = activity.getCacheDir();
                File file = new File(dir, EXIT_LEFT_ID);
                if (!file.exists()) {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos);
                    fos.close();
                }
            }
            is.close();
            is.close();

            /**************** Right Exit ***********/
            resId = activity.getResources().getIdentifier("right_exit", "raw", activity.getPackageName());
            is = activity.getResources().openRawResource(resId);
            bm = BitmapFactory.decodeStream(is);
            if(bm != null) {
                File dir = activity.getCacheDir();
                File file = new File(dir, EXIT_RIGHT_ID);
                if (!file.exists()) {
                    file.createNewFile();
                    FileOutputStream fos = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos);
                    fos.close();
                }
            }
            is.close();

        }catch(Exception ex){
            ex.printStackTrace();
        }

        // Each download runs on its own thread and is stored under getCacheId(id, url), the same
        // name the matching getter reads.
        queueImageRequest(activity, null, null, 0, RETICLE_URL, RETICLE_ID);
        queueImageRequest(activity, null, null, 0, COUNT_1_URL, COUNT_1_ID);
        queueImageRequest(activity, null, null, 0, COUNT_2_URL, COUNT_2_ID);
        queueImageRequest(activity, null, null, 0, COUNT_3_URL, COUNT_3_ID);
    }


    /**
     * Reads only the disk file, not the memory cache, and fits it into a 75x75 box. Example:
     * 150x100 gives ratios 0.5 and 0.75, so 75x50. When the file is absent, bm stays null,
     * getWidth throws into the empty catch and null is returned.
     */
    public static Bitmap getReticle(Context context){
        String cacheName = getCacheId(RETICLE_ID, RETICLE_URL);

        Bitmap bm = null;

        initCache();
        try {
            File dir = context.getCacheDir();

            File imageFile = new File(dir, cacheName);
            if (imageFile.exists()) {
                FileInputStream fin = new FileInputStream(imageFile);
                bm = BitmapFactory.decodeStream(fin);
                fin.close();
            }

            int bWidth = bm.getWidth();
            int bHeight = bm.getHeight();

            float widthRatio = 75 / (float) bWidth;
            float heightRatio = 75 / (float) bHeight;
            int newWidth = 75;
            int newHeight = 75;

            if (widthRatio < heightRatio) {
                newHeight = (int) (bHeight * widthRatio);
            } else {
                newWidth = (int) (bWidth * heightRatio);
            }

            bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);

        } catch (Exception e) {
        }

        return bm;
    }

    /**
     * Same as getReticle, for the file stored under COUNT_1_ID and COUNT_1_URL.
     */
    public static Bitmap getCount1(Context context){
        String cacheName = getCacheId(COUNT_1_ID, COUNT_1_URL);

        Bitmap bm = null;

        initCache();
        try {
            File dir = context.getCacheDir();

            File imageFile = new File(dir, cacheName);
            if (imageFile.exists()) {
                FileInputStream fin = new FileInputStream(imageFile);
                bm = BitmapFactory.decodeStream(fin);
                fin.close();
            }

            int bWidth = bm.getWidth();
            int bHeight = bm.getHeight();

            float widthRatio = 75 / (float) bWidth;
            float heightRatio = 75 / (float) bHeight;
            int newWidth = 75;
            int newHeight = 75;

            if (widthRatio < heightRatio) {
                newHeight = (int) (bHeight * widthRatio);
            } else {
                newWidth = (int) (bWidth * heightRatio);
            }

            bm =  Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
        } catch (Exception e) {
        }

        return bm;
    }

    /**
     * Same as getReticle, for the file stored under COUNT_2_ID and COUNT_2_URL.
     */
    public static Bitmap getCount2(Context context){
        String cacheName = getCacheId(COUNT_2_ID, COUNT_2_URL);

        Bitmap bm = null;

        initCache();
        try {
            File dir = context.getCacheDir();

            File imageFile = new File(dir, cacheName);
            if (imageFile.exists()) {
                FileInputStream fin = new FileInputStream(imageFile);
                bm = BitmapFactory.decodeStream(fin);
                fin.close();
            }

            int bWidth = bm.getWidth();
            int bHeight = bm.getHeight();

            float widthRatio = 75 / (float) bWidth;
            float heightRatio = 75 / (float) bHeight;
            int newWidth = 75;
            int newHeight = 75;

            if (widthRatio < heightRatio) {
                newHeight = (int) (bHeight * widthRatio);
            } else {
                newWidth = (int) (bWidth * heightRatio);
            }

            bm =  Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
        } catch (Exception e) {
        }

        return bm;
    }

    /**
     * Same as getReticle, for the file stored under COUNT_3_ID and COUNT_3_URL.
     */
    public static Bitmap getCount3(Context context){
        String cacheName = getCacheId(COUNT_3_ID, COUNT_3_URL);

        Bitmap bm = null;

        initCache();
        try {
            File dir = context.getCacheDir();

            File imageFile = new File(dir, cacheName);
            if (imageFile.exists()) {
                FileInputStream fin = new FileInputStream(imageFile);
                bm = BitmapFactory.decodeStream(fin);
                fin.close();
            }

            int bWidth = bm.getWidth();
            int bHeight = bm.getHeight();

            float widthRatio = 75 / (float) bWidth;
            float heightRatio = 75 / (float) bHeight;
            int newWidth = 75;
            int newHeight = 75;

            if (widthRatio < heightRatio) {
                newHeight = (int) (bHeight * widthRatio);
            } else {
                newWidth = (int) (bWidth * heightRatio);
            }

            bm =  Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
        } catch (Exception e) {
        }

        return bm;
    }


    /**
     * Reads the file copyTexturesToCache wrote under EXIT_ID and fits it into a 200x200 box, e.g.
     * 400x100 becomes 200x50. Returns null when the file is absent, after printing the exception.
     */
    public static Bitmap getExit(Context context){

        Bitmap bm = null;

        initCache();
        try {
            File dir = context.getCacheDir();

            File imageFile = new File(dir, EXIT_ID);
            if (imageFile.exists()) {
                FileInputStream fin = new FileInputStream(imageFile);
                bm = BitmapFactory.decodeStream(fin);
                fin.close();
            }

            int bWidth = bm.getWidth();
            int bHeight = bm.getHeight();

            float widthRatio = 200 / (float) bWidth;
            float heightRatio = 200 / (float) bHeight;
            int newWidth = 200;
            int newHeight = 200;

            if (widthRatio < heightRatio) {
                newHeight = (int) (bHeight * widthRatio);
            } else {
                newWidth = (int) (bWidth * heightRatio);
            }

            bm =  Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * Same as getExit for the file written under EXIT_LEFT_ID.
     */
    public static Bitmap getLeftExit(Context context){

        Bitmap bm = null;

        initCache();
        try {
            File dir = context.getCacheDir();

            File imageFile = new File(dir, EXIT_LEFT_ID);
            if (imageFile.exists()) {
                FileInputStream fin = new FileInputStream(imageFile);
                bm = BitmapFactory.decodeStream(fin);
                fin.close();
            }

            int bWidth = bm.getWidth();
            int bHeight = bm.getHeight();

            float widthRatio = 200 / (float) bWidth;
            float heightRatio = 200 / (float) bHeight;
            int newWidth = 200;
            int newHeight = 200;

            if (widthRatio < heightRatio) {
                newHeight = (int) (bHeight * widthRatio);
            } else {
                newWidth = (int) (bWidth * heightRatio);
            }

            bm =  Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }

    /**
     * Same as getExit for the file written under EXIT_RIGHT_ID.
     */
    public static Bitmap getRightExit(Context context){

        Bitmap bm = null;

        initCache();
        try {
            File dir = context.getCacheDir();

            File imageFile = new File(dir, EXIT_RIGHT_ID);
            if (imageFile.exists()) {
                FileInputStream fin = new FileInputStream(imageFile);
                bm = BitmapFactory.decodeStream(fin);
                fin.close();
            }

            int bWidth = bm.getWidth();
            int bHeight = bm.getHeight();

            float widthRatio = 200 / (float) bWidth;
            float heightRatio = 200 / (float) bHeight;
            int newWidth = 200;
            int newHeight = 200;

            if (widthRatio < heightRatio) {
                newHeight = (int) (bHeight * widthRatio);
            } else {
                newWidth = (int) (bWidth * heightRatio);
            }

            bm =  Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bm;
    }


    /**
     * Takes height before width, the reverse of queueImageRequest. Reads only the disk file
     * written by an earlier ImageRequest; with height -1 the stored bitmap is returned as saved,
     * and null comes back when no file exists and fitting is requested.
     */
    public static Bitmap getBitmapForImage(Context context, String imageUrl, long showtimeId, int height, int width){
        Bitmap bm = null;
        String cacheId = getCacheId(showtimeId, imageUrl);
        initCache();
        try {
            File dir = context.getCacheDir();
            File imageFile = new File(dir, cacheId);
            if (imageFile.exists()) {
                FileInputStream fin = new FileInputStream(imageFile);
                bm = BitmapFactory.decodeStream(fin);
                fin.close();
            }

            if (height != -1) {
                int bWidth = bm.getWidth();
                int bHeight = bm.getHeight();
                float widthRatio = width / (float) bWidth;
                float heightRatio = height / (float) bHeight;
                int newWidth = width;
                int newHeight = height;

                if (widthRatio < heightRatio) {
                    newHeight = (int) (bHeight * widthRatio);
                } else {
                    newWidth = (int) (bWidth * heightRatio);
                }

                bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
            }
        }catch (Exception ex){
        }

        return bm;
    }
}
