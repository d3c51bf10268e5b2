package com.belritro.privilegeplus.managers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The Application position tracker manages the playback position of all
 * movies which have been watched or are currently being watched. The
 * system will be responsible for storing data to disk in order to be 
 * persistent.
 */
public class ContentPositionTracker
{
    /**
     * Both files live in the cache directory. If they are deleted, loading starts from empty
     * lists.
     */
    private static final String TRACKED_SAVE_FILE = "TrackedPositions";
    private static final String TRACKED_SERIES_SAVE_FILE = "TrackedSeriesPositions";
    
    /**
     * Null until the first load. Every public method loads on demand.
     */
    private static ArrayList<TrackerItem> sTrackedItems = null;
    private static ArrayList<SeriesTrackerItem> sSeriesTrackedItems = null;
    
    public static class TrackerItem implements Serializable
    {
        /**
         * The saved files are Java-serialized. Changing this UID or the field types makes old
         * files unreadable, and loading then falls back to an empty list.
         */
        private static final long serialVersionUID = 4813572233817430300L;
        int mMovieId;  
        int mEpisodeIndex; 
        long mPosition;
        
        /**
         * -1 means the length is not known.
         */
        long mTotal = -1;
    }
    
    public static class SeriesTrackerItem implements Serializable
    {
        private static final long serialVersionUID = -6035855535127904485L;
        int mSeriesId;
        /**
         * The episode the series should resume at.
         */
        int mCurrentEpisodeIndex;
    }
    
    /**
     * Updates a tracker item, or creates a new one if said item does 
     * not already exist. An existing item only takes the given total
     * when it is neither -1 nor 0.
     * 
     * Setting position to -1 has the effect of marking a video as viewed
     *
     * @param mMovieId The item to update
     * @param mEpisodeIndex The episode index of the item
     * @param mPosition The position in millis the video is at
     * @param mTotal The total video length in millis
     * @param updateSeries Whether the series episode index should be updated too
     * @param context The application context
     */
    public static void updateTrackerItem(int mMovieId, 
                                         int mEpisodeIndex, 
                                         long mPosition, 
                                         long mTotal,
                                         boolean updateSeries,
                                         Context context)
    {
        // Must run before the lists are used, since both start as null.
        if(sTrackedItems == null) loadTrackedItems(context);
        
        /* Check for existence of movie and update if necessary */
        boolean hasFound = false;
        for(int i = 0; i < sTrackedItems.size(); i++)
        {
            TrackerItem check = sTrackedItems.get(i);
            // Matches on movie id and episode index, as the getters do.
            if(check.mMovieId == mMovieId && check.mEpisodeIndex == mEpisodeIndex)
            {
                check.mPosition = mPosition;
                // 0 and -1 mean "unknown", so they never overwrite a known total.
                if(mTotal != -1 && mTotal != 0) check.mTotal = mTotal;
                hasFound = true;
                break;
            }
        }
        
        /* If the item does not exist, add it */
        if(!hasFound)
        {
            TrackerItem item = new TrackerItem();
            item.mMovieId = mMovieId;
            item.mEpisodeIndex = mEpisodeIndex;
            item.mPosition = mPosition;
            item.mTotal = mTotal;
            
            sTrackedItems.add(item);
            
        }
        
        if(updateSeries)
        {
            boolean updated = false;
            for(int i = 0; i < sSeriesTrackedItems.size(); i++)
            {
                SeriesTrackerItem check = sSeriesTrackedItems.get(i);
                if(check.mSeriesId == mMovieId)
                {
                    check.mCurrentEpisodeIndex = mEpisodeIndex;
                    // A finished episode (-1) moves the series to the next one, for example index
                    // 3 becomes 4.
                    if(mPosition == -1) check.mCurrentEpisodeIndex ++;
                    updated = true;
                    break;
                }
            }
            
            if(!updated)
            {
                SeriesTrackerItem item = new SeriesTrackerItem();
                item.mSeriesId = mMovieId;
                item.mCurrentEpisodeIndex = mEpisodeIndex;
                if(mPosition == -1) item.mCurrentEpisodeIndex ++;
                
                sSeriesTrackedItems.add(item);
            }
        }
        
        // Both whole lists are rewritten on every update.
        saveTrackedItems(context);
    }
    
    /**
     * Get the remaining time of the given movie
     *
     * @param movieId The movie id to check
     * @param episodeIndex The episode index of the episode to check
     * @param context The application context
     * @return The remaining time as a formatted string, or an empty string
     * if there is no usable data
     */
    public static String getItemTime(int movieId, int episodeIndex, Context context)
    {
        if(sTrackedItems == null) loadTrackedItems(context);
        
        TrackerItem movie = null;
        for(int i = 0; i < sTrackedItems.size(); i++)
        {
            if(sTrackedItems.get(i).mMovieId == movieId && 
               sTrackedItems.get(i).mEpisodeIndex == episodeIndex)
            {
                movie = sTrackedItems.get(i);
                break;
            }
        }
        
        if(movie == null) return "";
        // Returns empty for unstarted (0), finished (-1), unknown total, or a position past the
        // total.
        if(movie.mPosition == 0 || movie.mTotal == 0 ||
           movie.mPosition == -1 || movie.mTotal == -1 ||
           movie.mTotal - movie.mPosition < 0)
        {
            return "";
        }
        
        // Example: 5,400,000 total minus 1,800,000 position leaves 3,600,000, which formats as
        // "01:00:00".
        long totalTime = movie.mTotal - movie.mPosition;
        return longMillisToStringTime(totalTime);
    }
    
    /**
     * No break in the loop, so the last matching entry wins. Returns -1 if nothing matches or the
     * total is not known.
     * Example: 1,800,000 of 5,400,000 gives 33, truncated.
     */
    public static int percentageComplete(int movieId, int episodeIndex, 
                                         Context context)
    {
        if(sTrackedItems == null) loadTrackedItems(context);
        
        TrackerItem movie = null;
        for(int i = 0; i < sTrackedItems.size(); i++)
        {
            if(sTrackedItems.get(i).mMovieId == movieId &&
               sTrackedItems.get(i).mEpisodeIndex == episodeIndex)
            {
                movie = sTrackedItems.get(i);
            }
        }
        
        if(movie == null || movie.mTotal <= 0) return -1;
        
        return (int) (((float)movie.mPosition / (float)movie.mTotal) * 100);
    }
    
    /**
     * Get the current position in the given movie
     *
     * @param movieId The movie id to check
     * @param episodeIndex The episode index of the episode to check
     * @param context The application context
     * @return The position of the movie as a long, or zero if there is no
     * data
     */
   public static long getPosition(int movieId, int episodeIndex, Context context)
   {
       if(sTrackedItems == null) loadTrackedItems(context);
       if(sTrackedItems == null) return 0;
       
       TrackerItem movie = null;
       for(int i = 0; i < sTrackedItems.size(); i++)
       {
           if(sTrackedItems.get(i).mMovieId == movieId &&
              sTrackedItems.get(i).mEpisodeIndex == episodeIndex)
           {
               movie = sTrackedItems.get(i);
           }
       }
       // A viewed item (-1) restarts from 0.
       if(movie == null || movie.mPosition == -1) return 0;
       return movie.mPosition;
   }
    
    public static int getCurrentSeriesEpisodeIndex(int seriesId, Context context)
    {
        if(sSeriesTrackedItems == null) loadTrackedItems(context);
        if(sSeriesTrackedItems == null) return 0;
        
        for(int i = 0; i < sSeriesTrackedItems.size(); i++)
        {
            SeriesTrackerItem check = sSeriesTrackedItems.get(i);
            if(check.mSeriesId == seriesId)
            {
                return check.mCurrentEpisodeIndex;
            }
        }
        // An unknown series starts at episode index 0.
        return 0;
    }
    
    /**
     * Formats millis as mm:ss, or as hh:mm:ss when there are hours
     */
    private static String longMillisToStringTime(long millis)
    {
        // Example: 3,725,000 ms gives h=1, m=2, s=5, so "01:02:05". 65,000 ms gives "01:05".
        long h = TimeUnit.MILLISECONDS.toHours(millis);
        long m = TimeUnit.MILLISECONDS.toMinutes(millis) - 
                 TimeUnit.HOURS.toMinutes(h);
        long s = TimeUnit.MILLISECONDS.toSeconds(millis) -
                 TimeUnit.HOURS.toSeconds(h) -
                 TimeUnit.MINUTES.toSeconds(m);
        
        String lastStrings = "";
        /* Pick the format based on the size of the time */
        if(h == 0)
        {
            lastStrings = String.format("%02d:%02d", m, s);
        }
        else
        {
            lastStrings = String.format("%02d:%02d:%02d", h, m, s);
        }
        return lastStrings;
    }
    
    /**
     * Serializes all saved time items to disk
     *
     * @param context The application context
     */
    private static void saveTrackedItems(Context context)
    {
        // Each file is written in its own try, so a failure on one still lets the other be saved.
        try
        {
            File file = new File(context.getCacheDir(), TRACKED_SAVE_FILE);
            if(!file.exists()) file.createNewFile();
            
            FileOutputStream fos = new FileOutputStream(file);
            try
            {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(sTrackedItems);
                
                oos.close();
            }
            finally
            {
                fos.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        try
        {
            File file = new File(context.getCacheDir(), TRACKED_SERIES_SAVE_FILE);
            if(!file.exists()) file.createNewFile();
            
            FileOutputStream fos = new FileOutputStream(file);
            try
            {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(sSeriesTrackedItems);
                
                oos.close();
            }
            finally
            {
                fos.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Loads all currently saved time items into the system. Loading is
     * implicit in every other method.
     *
     * @param context The application context
     */
    private static void loadTrackedItems(Context context)
    {   
        try
        {
            File file = new File(context.getCacheDir(), TRACKED_SAVE_FILE);
            // With no main file, both lists are reset and the method returns. The series file is
            // not read even if it exists.
            if(!file.exists())
            {
                sTrackedItems = new ArrayList<TrackerItem>();
                sSeriesTrackedItems = new ArrayList<SeriesTrackerItem>();
                return;
            }
            
            FileInputStream fis = new FileInputStream(file);
            try
            {
                ObjectInputStream ois = new ObjectInputStream(fis);
                sTrackedItems = (ArrayList<TrackerItem>) ois.readObject();
                
                ois.close();
            }
            finally
            {
                fis.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // An unreadable file becomes an empty list, and the next save overwrites it.
            sTrackedItems = new ArrayList<TrackerItem>();
        }
        try
        {
            File file = new File(context.getCacheDir(), TRACKED_SERIES_SAVE_FILE);
            if(!file.exists())
            {
                sSeriesTrackedItems = new ArrayList<SeriesTrackerItem>();
                return;
            }
            
            FileInputStream fis = new FileInputStream(file);
            try
            {
                ObjectInputStream ois = new ObjectInputStream(fis);
                sSeriesTrackedItems = (ArrayList<SeriesTrackerItem>) ois.readObject();
                
                ois.close();
            }
            finally
            {
                fis.close();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            sSeriesTrackedItems = new ArrayList<SeriesTrackerItem>();
        }
    }
}
