/*
 * Keeps a list of dialog keys the user chose never to see again and stores it per user. The list
 * is Java-serialized to a cache file whose name ends with the saved user email preference, so each
 * user gets a separate list. Callers get the singleton and call initManager to load the file. They
 * then query getDisplay and record choices with disableDisplay, which rewrites the whole file each
 * time. Until the list is loaded, every dialog shows.
 */
package com.belritro.privilegeplus.managers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class OptionalDialogDisplayManager {

    public static final String CELLULAR_NOTIFICATION = "pm.CELLULAR_NOTIFICATION";
    public static final String RATE_APP_NOTIFICATION = "pm.RATE_APP_NOTIFICATION";
    public static final String SETTINGS_CELLULAR_NOTIFICATION = "pm.SETTINGS_CELlULAR_NOTIFICATION";
    public static final String DOWNLOAD_MANAGER = "pm.DOWNLOAD_MANAGER";

    private static final String SAVED_FILE_NAME = "OptionalDisplays";

    private ArrayList<String> mDisabledDialogs = new ArrayList<>();

    private static OptionalDialogDisplayManager sInstance;

    /**
     * Lazily created without synchronization; it keeps whatever list was last loaded, so call
     * initManager again when the user changes.
     */
    public static OptionalDialogDisplayManager getInstance() {
        if(sInstance == null)
            sInstance = new OptionalDialogDisplayManager();

        return sInstance;
    }

    // Needs to be called for the manager to pull saved displays, by default will show all
    public void initManager(Context context) {
        loadDisplays(context);
    }

    // Returns false if this dialog has been disabled
    public boolean getDisplay(String name) {
        // Linear scan; any matching entry hides the dialog.
        for(int i=0; i < mDisabledDialogs.size(); i++) {
            if(mDisabledDialogs.get(i).equals(name))
                return false;
        }
        return true;
    }

    // Called to mark that a dialog should not be displayed in the future
    public void disableDisplay(Context context, String name) {
        // Appended without a duplicate check, so repeated calls grow the list, though getDisplay
        // stops at the first match.
        mDisabledDialogs.add(name);
        saveDisplays(context);
    }

    // Loads all saved disabled displays
    private void loadDisplays(Context context) {
        // Any read or cast failure is swallowed and leaves the list as it was before the call.
        try {
            File saved = new File(context.getCacheDir(), SAVED_FILE_NAME + "-" + DataManager.getStringPreference(context, "pm.USER_EMAIL"));

            if (!saved.exists()) {
                // With no saved file the list resets to empty, so another user's disabled dialogs
                // are not carried over.
                mDisabledDialogs = new ArrayList<>();
                return;
            }

            FileInputStream fIn = new FileInputStream(saved);
            try {
                ObjectInputStream oIn = new ObjectInputStream(fIn);

                mDisabledDialogs = (ArrayList<String>) oIn.readObject();

                oIn.close();
            } finally {
                fIn.close();
            }
        }
        catch(Exception e) { }
    }

    //  Saves all disabled displays
    private void saveDisplays(Context context) {
        try {
            // Uses the same name rule as loadDisplays, so each user's choices go to that user's
            // file.
            File saveFile = new File(context.getCacheDir(), SAVED_FILE_NAME + "-" + DataManager.getStringPreference(context, "pm.USER_EMAIL"));

            if (!saveFile.exists())
                saveFile.createNewFile();

            // Truncates the file and writes the full list; a failure is swallowed, and the
            // in-memory list still holds the new entry.
            FileOutputStream fOut = new FileOutputStream(saveFile);
            try {
                ObjectOutputStream oOut = new ObjectOutputStream(fOut);

                oOut.writeObject(mDisabledDialogs);

                oOut.close();
            } finally {
                fOut.close();
            }
        }
        catch (Exception e) { }
    }
}
