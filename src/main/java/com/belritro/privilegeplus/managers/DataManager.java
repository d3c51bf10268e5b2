/*
 * Acts as the app-wide static store for user settings, credentials and the in-memory content
 * catalog. Boolean, int and long settings go to one private SharedPreferences file. String
 * settings, the API key, the nonce and the session id are AES-encrypted with a lazily created key
 * and written as length-prefixed files in internal storage. The collection, redeemable, extras,
 * brick and feature lists live in public static fields. Merge and cache methods swap in fresh
 * server lists, carry over per-item download and language state, and serialize the lists into the
 * cache directory under names suffixed with the stored user email. Every path that encrypts or
 * decrypts calls getSecretKey before touching the cipher, and updateProductState and redeemMovie
 * end by rewriting the cache files.
 */
package com.belritro.privilegeplus.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.belritro.privilegeplus.ProductDetails;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.BonusItem;
import com.belritro.privilegeplus.network.data.FeatureItem;
import com.belritro.privilegeplus.network.data.MovieItem;
import com.belritro.privilegeplus.network.data.SeriesItem;
import com.belritro.privilegeplus.network.data.TheaterSkinItem;
import com.belritro.privilegeplus.network.requests.GetGenresRequest;
import com.belritro.privilegeplus.network.requests.GetNotificationsRequest;
import com.belritro.privilegeplus.network.requests.MovieMetadataRequest;
import com.google.android.exoplayer2.source.dash.manifest.RepresentationKey;
import com.google.android.exoplayer2.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every member is static, so all state lives for the whole process and is shared by every caller.
 * None of the methods synchronize, and the list fields are reassigned as well as mutated.
 */
public class DataManager {

    /**
     * Constants for preferences
     */
    public static final String STREAMING_ENABLED    = "pm.STREAMING_ENABLED";
    /**
     * These hash keys are written with the String overload of setPreference. Each one therefore
     * becomes an encrypted internal file of that name rather than a SharedPreferences entry.
     * resetLists overwrites all of them with an empty value.
     */
    public static final String CONTENT_HASH         = "pm.CONTENT_HASH";
    public static final String SELECTION_HASH       = "pm.SELECTION_HASH";
    public static final String BONUS_HASH           = "pm.BONUS_HASH";

    /**
     * shouldGetContent parses the stored stamp with the dd/MM/yyyy HH:mm:ss pattern in UTC. Any
     * stored value that fails to parse, including the one written by resetLists, makes the next
     * check return true.
     */
    public static final String BRICK_LAST_UPDATED   = "pm.BRICK_LAST_UPDATED";
    public static final String FEATURE_LAST_UPDATED = "pm.FEATURE_LAST_UPDATED";

    /**
     * USER_EMAIL is read through getStringPreference. Its value is appended to every per-user
     * cache file name and to the mobile-data preference key, so changing the stored email changes
     * which cache files are read and written.
     */
    public static final String USER_EMAIL           = "pm.USER_EMAIL";
    public static final String USER_PASSWORD        = "pm.USER_PASSWORD";
    public static final String USER_LEVEL           = "pm.USER_LEVEL";
    public static final String REQUIRES_FACEBOOK    = "pm.REQUIRES_FACEBOOK";

    public static final String NOT_FIRST_LAUNCH     = "pm.NOT_FIRST_LAUNCH";
    public static final String CAMPAIGN_ID          = "pm.CAMPAIGN_ID";
    public static final String HAS_LOGGED_IN        = "pm.HAS_LOGGED_IN";
    public static final String AVAILABLE_DOWNLOADS  = "pm.AVAILABLE_DOWNLOADS";
    public static final String ENTRY_TIMESTAMP      = "pm.ENTRY_TIMESTAMP";
    public static final String DISPLAY_RATE_APP     = "pm.DISPLAY_RATE_APP";
    public static final String GOOGLE_ANALYTICS_ENABLED      = "pm.GOOGLE_ANALYTICS_ENABLED";

    /**
     * DEVICE_UUID names the encrypted file that holds the fallback id from getUUID. MOBILE_ENABLED
     * is only a prefix that gets the user email appended. NOTIFICATIONS_ENABLED is a plain boolean
     * key in the shared preferences.
     */
    private static final String DEVICE_UUID = "pm.DEVICE_UUID";
    private static final String MOBILE_ENABLED = "pm.MOBILE_ENABLED";
    private static final String NOTIFICATIONS_ENABLED = "pm.NOTIFICATIONS_ENABLED";

    /**
     * Cache file name prefixes
     */
    private static final String CONTENT_CACHE = "MovieList";
    /**
     * Each prefix is joined to the stored user email to form a file name in the app cache
     * directory, so each account has its own set of serialized lists. With a stored email E, the
     * collection file is named MovieList followed by E.
     */
    private static final String BONUS_CACHE = "ExtrasList";
    private static final String SELECTION_CACHE = "SelectionList";
    private static final String BRICK_CACHE = "BrickList";
    private static final String FEATURE_CACHE = "FeatureList";

    /**
     * The AES key stays null until getSecretKey loads it from, or creates it in, the internal file
     * secret.bin. encrypt and decrypt read it directly, so they throw if called before
     * getSecretKey has run.
     */
    private static SecretKey sKey = null;
    /**
     * LOCAL_API_KEY is used as an internal file name, not as a preference key. sMasterApiKey
     * caches the decrypted value, so only the first successful getApiKey call reads the file.
     */
    private static final String LOCAL_API_KEY = "pm.LOCAL_API_KEY";
    private static String sMasterApiKey = null;

    /**
     * Same pattern as the API key: the constant names the encrypted file, and sNonce holds its
     * decrypted value once it has been read or set.
     */
    private static final String USER_NOUNCE = "pm.USER_NOUNCE";
    private static String sNonce = null;

    /**
     * Holds the session file name and its in-memory copy. setSession(null) clears both the copy
     * and the stored value.
     */
    private static final String SESSION_ID = "pm.SESSION_ID";
    private static String sSession = null;

    /**
     * The unique id is kept unencrypted in SharedPreferences by updateUniqueId. sUniqueId caches
     * it for getUniqueId.
     */
    private static final String UNIQUE_ID = "pm.UNIQUE_ID";
    private static String sUniqueId = null;

    /**
     * Preference for update
     */
    public static final String JSON_UPDATE = "pm.JSON_UPDATE";

    /*
    * Offline mode
     */
    public static boolean mOfflineMode = false;
    /**
     * getStringPreference reads these two keys when a list is merged for the first time. Their
     * stored values are matched case-insensitively against each item's language codes.
     */
    public static final String AUDIO_LANGUAGE_SETTING = "pm.AUDIO_LANGUAGE_SETTTING";
    public static final String SUB_LANGUAGE_SETTING = "pm.SUB_LANGUAGE_SETTTING";

    public static final String SUBTITLE_CAPTION_COLOR = "pm.SUBTITLE_CAPTION_COLOR";
    public static final String SUBTITLE_CAPTION_OPACITY = "pm.SUBTITLE_CAPTION_OPACITY";

    public static final String SUBTITLE_BACKGROUND_OPACITY = "pm.SUBTITLE_BACKGROUND_OPACITY";
    public static final String SUBTITLE_BACKGROUND_COLOR = "pm.SUBTITLE_BACKGROUND";

    public static final String SUBTITLE_FONT_OPACITY = "pm.SUBTITLE_FONT_OPACITY";
    public static final String SUBTITLE_FONT_COLOR = "pm.SUBTITLE_COLOR";
    public static final String SUBTITLE_SIZE = "pm.SUBTITLE_SIZE";
    public static final String SUBTITLE_FONT = "pm.SUBTITLE_FONT";
    public static final String SUBTITLE_FONT_EDGE = "pm.SUBTITLE_FONT_EDGE";
    public static final String SUBTITLE_EASY_READER = "pm.EASY_READER";

    public static final String OPT_IN = "pm.OPT_IN";

    public static final String GOLD_ORDER = "pm.GOLD_ORDER";
    public static final String GOLD_PLUS_ORDER = "pm.GOLD_PLUS_ORDER";
    public static final String SILVER_ORDER = "pm.SILVER_ORDER";

    /**
     * List of movies in the user's locker
     */
    public static List<BaseItem> sCollectionList = new ArrayList<>();

    /**
     * List of movies that the user is entitiled to watch and need to redeem
     */
    public static List<BaseItem> sRedeemableList = new ArrayList<>();

    /**
     * List of bonus content associated with movies
     */
    public static List<BaseItem> sExtraList = new ArrayList<>();

    /**
     * List of featured articles
     */
    public static List<FeatureItem> sFeatureList = new ArrayList<>();

    /**
     * List of bricks for brand campaigns
     */
    public static List<FeatureItem> sBrickList = new ArrayList<>();

    /**
     * List of forced content for brand campaign
     */
    public static List<BaseItem> sForcedContent = null;

    /**
     * List of user Notifications
     */
    public static List<GetNotificationsRequest.Response.Notification> sNotifications = new ArrayList<>();

    /*
       Genres
     */

    public static ArrayList<GetGenresRequest.Response.GenreItem> sGenres = new ArrayList<>();

    /*
        Theater Skins
     */
    public static ArrayList<TheaterSkinItem> sTheaterSkins = null;


    /**
     * Loads the AES key at most once per process by deserializing the SecretKey object stored in
     * secret.bin. If the read fails, it generates a fresh 128-bit key and serializes it back to
     * the file. If that write also fails, the exception is swallowed and the key exists only in
     * memory, so the next process creates a different one. Values encrypted under an earlier key
     * then fail to decrypt, and the getters return their empty results.
     */
    private static void getSecretKey(Context context) {
        if (sKey == null) {
            try {
                FileInputStream fileInStream = context.openFileInput("secret.bin");
                ObjectInputStream oInputStream = new ObjectInputStream(fileInStream);
                sKey = (SecretKey)oInputStream.readObject();
                oInputStream.close();
            } catch (Exception e) {
                // The trace is printed, and any kind of failure leads on to key generation, not
                // only a missing file. An unreadable secret.bin is therefore replaced, along with
                // the ability to read anything encrypted under the old key.
                e.printStackTrace();
                try {
                    // If the key doesn't exist, that's fine it just means it's a new install
                    KeyGenerator keyGen = KeyGenerator.getInstance("AES");

                    SecureRandom random = new SecureRandom();

                    // 128 is the key size in bits, which gives a 16-byte AES key drawn from a
                    // SecureRandom source.
                    keyGen.init(128, random);
                    sKey = keyGen.generateKey();

                    // MODE_PRIVATE restricts the file to this app. Writing it here lets the next
                    // process start deserialize the same key in the branch above instead of
                    // generating a new one.
                    FileOutputStream fileOutStream = context.openFileOutput("secret.bin", Context.MODE_PRIVATE);
                    ObjectOutputStream oOutputStream = new ObjectOutputStream(fileOutStream);
                    oOutputStream.writeObject(sKey);
                    oOutputStream.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * Uses the provider's default "AES" transformation with the cached key. The plaintext is
     * encoded with the platform default charset, and decrypt decodes with the same default, so the
     * round trip depends on that charset not changing.
     */
    private static byte[] encrypt(String text) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(sKey.getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(text.getBytes());
    }

    /**
     * Reverses encrypt. A different key or damaged bytes make doFinal throw, and every caller
     * turns that exception into an empty-string result.
     */
    private static String decrypt(byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(sKey.getEncoded(), "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return new String(cipher.doFinal(encrypted));
    }


    /**
     * Boolean, int and long settings all share one private SharedPreferences file. apply() updates
     * the in-memory map at once and writes to disk in the background, so a read right after this
     * call already sees the new value.
     */
    public static void setPreference(Context context, String pref, boolean value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(pref, value);
        edit.apply();
    }

    /**
     * Returns false for any key that was never written, so a boolean flag reads as off unless it
     * has its own getter with a different default.
     */
    public static boolean getBooleanPreference(Context context, String pref) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(pref, false);
    }

    /**
     * The key is MOBILE_ENABLED, then a hyphen, then the stored user email, so each account keeps
     * its own setting. An account that never set it reads true. When no email is stored, all such
     * calls share the key that ends in the hyphen.
     */
    public static boolean getMobilePref(Context context) {
        String userName = DataManager.getStringPreference(context, USER_EMAIL);
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(MOBILE_ENABLED + "-" + userName, true);
    }

    /**
     * Reading and writing must happen while the same email is stored. Otherwise the value lands
     * under another account's key.
     */
    public static void setMobilePref(Context context, boolean value) {
        String userName = DataManager.getStringPreference(context, USER_EMAIL);
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(MOBILE_ENABLED + "-" + userName, value);
        edit.apply();
    }

    /**
     * Unlike the mobile setting, this flag is not per user, and it defaults to true when unset.
     */
    public static boolean getNotificationPref(Context context) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean(NOTIFICATIONS_ENABLED, true);
    }

    public static void setNotificationPref(Context context, boolean value) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putBoolean(NOTIFICATIONS_ENABLED, value);
        edit.apply();
    }

    /**
     * Returns the cached key when there is one. Otherwise it reads the four-byte length written by
     * setApiKey, reads that many ciphertext bytes, decrypts them and caches the result. A stored
     * length below one marks a cleared key: it returns an empty string without caching, so every
     * later call reads the file again. Any exception, such as a missing file or a key mismatch,
     * prints the trace and also yields an empty string.
     */
    public static String getApiKey(Context context) {
        String value = null;
        try {
            if (sMasterApiKey == null) {
                getSecretKey(context);
                FileInputStream fileIn = context.openFileInput(LOCAL_API_KEY);

                DataInputStream dataIn = new DataInputStream(fileIn);
                // readInt takes four bytes in big-endian order, which matches the writeInt call in
                // setApiKey.
                int len = dataIn.readInt();
                if (len < 1) {
                    fileIn.close();
                    return "";
                }
                byte[] bytes = new byte[len];
                dataIn.read(bytes, 0, len);
                dataIn.close();

                // The chained assignment both returns the decrypted key and keeps it for the rest
                // of the process.
                sMasterApiKey = value = decrypt(bytes);
            } else {
                value = sMasterApiKey;
            }
        } catch (Exception e) {
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    /**
     * Passing null clears the cached copy and writes a length of zero, which getApiKey reads as
     * "no key". Any other value is encrypted and stored as the ciphertext length followed by the
     * ciphertext bytes.
     */
    public static void setApiKey(Context context, String apiKey) {
        try {
            if (apiKey == null) {
                sMasterApiKey = null;
                FileOutputStream fileOut = context.openFileOutput(LOCAL_API_KEY, Context.MODE_PRIVATE);
                DataOutputStream dataOut = new DataOutputStream(fileOut);
                dataOut.writeInt(0);
                dataOut.flush();
                dataOut.close();
            } else {
                getSecretKey(context);
                // openFileOutput truncates the file before encryption runs. The cache is also set
                // before encrypt, so if encrypt throws, the in-memory key is set while the file is
                // left with no bytes; getApiKey in a later process then hits end of file and
                // returns empty.
                FileOutputStream fileOut = context.openFileOutput(LOCAL_API_KEY, Context.MODE_PRIVATE);

                sMasterApiKey = apiKey;
                byte[] encrypted = encrypt(apiKey);
                DataOutputStream dataOut = new DataOutputStream(fileOut);
                dataOut.writeInt(encrypted.length);
                dataOut.write(encrypted);
                dataOut.flush();
                dataOut.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same read path as getApiKey, but failures return an empty string without
     * printing anything. A stored length below one returns empty and is not cached, so the file is
     * read again on the next call.
     */
    public static String getNonce(Context context) {
        try {
            if (sNonce == null) {
                getSecretKey(context);
                FileInputStream fileIn = context.openFileInput(USER_NOUNCE);

                DataInputStream dataIn = new DataInputStream(fileIn);
                int len = dataIn.readInt();
                if (len < 1) {
                    fileIn.close();
                    return "";
                }
                byte[] bytes = new byte[len];
                dataIn.read(bytes, 0, len);
                dataIn.close();

                sNonce = decrypt(bytes);
            }
            return sNonce;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * On the non-null path, sNonce is assigned before getSecretKey and encryption run. If either
     * throws, the cache already holds the new nonce even though nothing usable was written, and
     * the exception is swallowed.
     */
    public static void setNonce(Context context, String nonce) {
        try {
            if (nonce == null) {
                sNonce = null;
                FileOutputStream fileOut = context.openFileOutput(USER_NOUNCE, Context.MODE_PRIVATE);
                DataOutputStream dataOut = new DataOutputStream(fileOut);
                dataOut.writeInt(0);
                dataOut.flush();
                dataOut.close();
            } else {
                sNonce = nonce;
                getSecretKey(context);
                FileOutputStream fileOut = context.openFileOutput(USER_NOUNCE, Context.MODE_PRIVATE);
                byte[] encrypted = encrypt(nonce);
                DataOutputStream dataOut = new DataOutputStream(fileOut);
                dataOut.writeInt(encrypted.length);
                dataOut.write(encrypted);
                dataOut.flush();
                dataOut.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decrypts the session file once and then serves the cached copy. Cleared or unreadable files
     * yield an empty string and are read again on the next call.
     */
    public static String getSession(Context context) {
        try {
            if (sSession == null) {
                getSecretKey(context);
                FileInputStream fileIn = context.openFileInput(SESSION_ID);

                DataInputStream dataIn = new DataInputStream(fileIn);
                int len = dataIn.readInt();
                if (len < 1) {
                    fileIn.close();
                    return "";
                }
                byte[] bytes = new byte[len];
                dataIn.read(bytes, 0, len);
                dataIn.close();

                sSession = decrypt(bytes);
            }
            return sSession;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Null writes a zero length and drops the cache. A non-null session is cached and then
     * encrypted to the file. All exceptions are swallowed, so callers cannot tell whether the
     * write succeeded.
     */
    public static void setSession(Context context, String session) {
        try {
            if (session == null) {
                sSession = null;
                FileOutputStream fileOut = context.openFileOutput(SESSION_ID, Context.MODE_PRIVATE);
                DataOutputStream dataOut = new DataOutputStream(fileOut);
                dataOut.writeInt(0);
                dataOut.flush();
                dataOut.close();
            } else {
                getSecretKey(context);
                FileOutputStream fileOut = context.openFileOutput(SESSION_ID, Context.MODE_PRIVATE);

                sSession = session;
                byte[] encrypted = encrypt(session);
                DataOutputStream dataOut = new DataOutputStream(fileOut);
                dataOut.writeInt(encrypted.length);
                dataOut.write(encrypted);
                dataOut.flush();
                dataOut.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * This overload shares a name with the boolean, int and long overloads, but its values never
     * enter SharedPreferences. The key becomes an internal file name, and the value is encrypted
     * into it with the same length-prefixed layout as the API key. A null value makes encrypt
     * throw after openFileOutput has already truncated the file, and that exception is swallowed.
     */
    public static void setPreference(Context context, String pref, String value) {
        try {
            getSecretKey(context);
            FileOutputStream fileOut = context.openFileOutput(pref, Context.MODE_PRIVATE);
            byte[] encrypted = encrypt(value);
            DataOutputStream dataOut = new DataOutputStream(fileOut);
            dataOut.writeInt(encrypted.length);
            dataOut.write(encrypted);
            dataOut.flush();
            dataOut.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads and decrypts the file on every call and keeps no cache, so loops that call it
     * repeatedly pay for a file read and a decryption each time. A missing file, a stored length
     * below one and a decryption error all return an empty string, so the result is never null.
     */
    public static String getStringPreference(Context context, String pref) {
        String value = null;
        try {
            getSecretKey(context);
            FileInputStream fileIn = context.openFileInput(pref);

            DataInputStream dataIn = new DataInputStream(fileIn);
            int len = dataIn.readInt();
            if (len < 1) {
                fileIn.close();
                return "";
            }
            byte[] bytes = new byte[len];
            dataIn.read(bytes, 0, len);
            dataIn.close();

            value = decrypt(bytes);
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    /**
     * Stores the Wi-Fi MAC address reported by WifiManager in SharedPreferences and in sUniqueId.
     * This happens only when the address is non-null and non-empty; otherwise the value already
     * saved is kept.
     */
    public static void updateUniqueId(Context context) {
        // Uses the Wi-Fi MAC address as a unique id
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiMac = wifiInfo.getMacAddress();
        if (wifiMac != null && !wifiMac.equals("")) {
            sUniqueId = wifiMac;
            getSecretKey(context);
            SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPrefs.edit();
            edit.putString(UNIQUE_ID, sUniqueId);
            edit.apply();
        }
    }

    /**
     * Refills the cache from SharedPreferences when it is unset. On API level 23
     * (Build.VERSION_CODES.M) and later, it always returns an empty string, whatever was stored.
     * On earlier versions it returns the cached value, which is empty if updateUniqueId never
     * saved one.
     */
    public static String getUniqueId(Context context) {
        if (sUniqueId == null || sUniqueId.equals("")) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
            sUniqueId = sharedPrefs.getString(UNIQUE_ID, "");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return "";
        } else {
            return sUniqueId;
        }
    }

    /**
     * Prefers the telephony device id. When the telephony service is absent or the id is null or
     * empty, it falls back to a random UUID stored once in the encrypted DEVICE_UUID file and
     * reused afterwards. The annotation only silences the lint permission check. If saving the
     * generated UUID fails, the next call generates a different one.
     */
    @SuppressLint("MissingPermission")
    public static String getUUID(Context context) {
        String uuid = null;
        TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null && mTelephonyManager.getDeviceId() != null && !mTelephonyManager.getDeviceId().isEmpty()) {
            uuid = mTelephonyManager.getDeviceId();
        } else {
            // getStringPreference never returns null, so the emptiness test is what detects a
            // missing or unreadable stored UUID.
            uuid = DataManager.getStringPreference(context, DEVICE_UUID);
            if (uuid == null || uuid.isEmpty()) {
                uuid = UUID.randomUUID().toString();
                DataManager.setPreference(context, DEVICE_UUID, uuid);
            }
        }
        return uuid;
    }

    /**
     * Integer settings share the boolean store. getIntegerPreference returns 0 for a key that was
     * never written, so a stored 0 cannot be told apart from an unset key.
     */
    public static void setPreference(Context context, String pref, int value) {
        getSecretKey(context);
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putInt(pref, value);
        edit.apply();
    }

    public static int getIntegerPreference(Context context, String pref) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        return sharedPrefs.getInt(pref, 0);
    }

    /**
     * Long settings use the same shared file, and getLongPreference likewise returns 0 when the
     * key is absent.
     */
    public static void setPreference(Context context, String pref, long value) {
        getSecretKey(context);
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPrefs.edit();
        edit.putLong(pref, value);
        edit.apply();
    }

    public static long getLongPreference(Context context, String pref) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.culvert_digital.moviepromo.privatePreferences", Context.MODE_PRIVATE);
        return sharedPrefs.getLong(pref, 0l);
    }

    /**
     * Takes a unique movie id and finds that movie in the collection or extras list
     */
    public static BaseItem getMovieItem(int id) {
        // The collection is searched before the extras, so when both hold the same id, the
        // collection entry is returned. Unlike getItem, this method searches neither the
        // redeemable list nor the forced content.
        for (int i = 0; i < sCollectionList.size(); i++) {
            BaseItem movie = sCollectionList.get(i);
            if (movie.mMovieId == id) {
                return movie;
            }
        }

        for (int i = 0; i < sExtraList.size(); i++) {
            BaseItem movie = sExtraList.get(i);
            if (movie.mMovieId == id) {
                return movie;
            }
        }
        return null;
    }

    /**
     * Takes a dash manifest that identifies the movie or episode then changes its download state
     */
    public static void updateProductState(String dashManifest, int downLoadState, Context context) {
        // Go through the collection and see if it is downloading

        for (BaseItem movie : sCollectionList) {
            // Series are checked episode by episode, and the series object is also compared on its
            // own manifest below, so a single manifest can update both in one pass. Every match is
            // updated; the loop does not stop at the first.
            if (movie instanceof SeriesItem) {
                for (SeriesItem.EpisodeItem episode : ((SeriesItem) movie).mEpisodes) {
                    if (episode.compareManifest(dashManifest)) {
                        episode.setDownloadState(downLoadState);
                    }
                }
            }
            if (movie.compareManifest(dashManifest)) {
                movie.setDownloadState(downLoadState);
                // A state of 0 resets every audio track entry. Any other state is applied only at
                // the index of the current audio language, which assumes mAudioDownloadState and
                // mAudioLanguages are parallel lists. Example: with languages EN and FR, FR
                // current and state 2, index 1 becomes 2 and index 0 keeps its value.
                if (downLoadState == 0) {
                    for (int i = 0; i < movie.mAudioDownloadState.size(); i++) {
                        movie.mAudioDownloadState.set(i, 0);
                    }
                } else {
                    for (int i = 0; i < movie.mAudioDownloadState.size(); i++) {
                        if (movie.mAudioLanguages.get(i).equals(movie.mCurrentAudioLanguage)) {
                            movie.mAudioDownloadState.set(i, downLoadState);
                        }
                    }
                }
            }
        }
        // Extras are matched only on their own manifest; episodes held inside an extra are not
        // examined.
        for (BaseItem bonus : sExtraList) {
            if (bonus.compareManifest(dashManifest)) {
                bonus.setDownloadState(downLoadState);
                if (downLoadState == 0) {
                    for (int i = 0; i < bonus.mAudioDownloadState.size(); i++) {
                        bonus.mAudioDownloadState.set(i, 0);
                    }
                } else {
                    for (int i = 0; i < bonus.mAudioDownloadState.size(); i++) {
                        if (bonus.mAudioLanguages.get(i).equals(bonus.mCurrentAudioLanguage)) {
                            bonus.mAudioDownloadState.set(i, downLoadState);
                        }
                    }
                }
            }
        }

        // Update the cache list
        cacheContentLists(context);
    }

    /**
     * Gets the download status for a movie from the manifest
     */
    public static int getDownloadState(String dashManifest) {
        // Returns the state of the first manifest match, searching the collection before the
        // extras. It returns 0 when nothing matches, which is the same value updateProductState
        // writes when resetting an item. Episodes are not searched.
        for (BaseItem movie : sCollectionList) {
            if (movie.compareManifest(dashManifest)) {
                return movie.getDownloadState();
            }
        }
        for (BaseItem bonus : sExtraList) {
            if (bonus.compareManifest(dashManifest)) {
                return bonus.getDownloadState();
            }
        }
        return 0;
    }

    /**
     * Gets the license data for the stored product
     */
    public static byte[] getLicenseData(String manifest) {
        // The first match wins, with the collection searched before the extras. Null means no
        // stored top-level item has this manifest; episodes are not searched.
        for (BaseItem movie : sCollectionList) {
            if (movie.compareManifest(manifest)) {
                return movie.getLicenseData();
            }
        }
        for (BaseItem bonus : sExtraList) {
            if (bonus.compareManifest(manifest)) {
                return bonus.getLicenseData();
            }
        }
        return null;
    }

    /**
     * Get a list of audio tracks that are downloaded for a particular movie
     */
    public static String[] getDownloadedAudioTracks(long movieId) {
        // Looks items up by id rather than by manifest, collection first and then extras. Returns
        // null when the id is in neither list.
        for (BaseItem item : sCollectionList) {
            if (item.mMovieId == movieId) {
                return item.getDownloadedAudioTracks();
            }
        }
        for (BaseItem item : sExtraList) {
            if (item.mMovieId == movieId) {
                return item.getDownloadedAudioTracks();
            }
        }
        return null;
    }

    /**
     * Uses the same lookup order as getDownloadedAudioTracks and returns the item's list of
     * ExoPlayer DASH RepresentationKey entries, or null when no item has the id.
     */
    public static ArrayList<RepresentationKey> getDownloadedTrackKeys(long movieId) {
        for (BaseItem item : sCollectionList) {
            if (item.mMovieId == movieId) {
                return item.getDownloadedRepresentationKeys();
            }
        }
        for (BaseItem item : sExtraList) {
            if (item.mMovieId == movieId) {
                return item.getDownloadedRepresentationKeys();
            }
        }
        return null;
    }

    /**
     * Get the details of a movie, used to find the manifest and other information
     */
    public static BaseItem getItem(int movieId) {
        // Searches forced campaign content, then the collection, then the redeemable list, then
        // the extras, so an id found in several lists resolves to the earliest. Forced content is
        // skipped while it is null.
        if (sForcedContent != null) {
            for (int i = 0; i < sForcedContent.size(); i++) {
                BaseItem product = sForcedContent.get(i);
                if (product.mMovieId == movieId) {
                    return product;
                }
            }
        }
        for (int i = 0; i < sCollectionList.size(); i++) {
            BaseItem product = sCollectionList.get(i);
            if (product.mMovieId == movieId) {
                return product;
            }
        }
        for (int i = 0; i < sRedeemableList.size(); i++) {
            BaseItem product = sRedeemableList.get(i);
            if (product.mMovieId == movieId) {
                return product;
            }
        }

        for (int i = 0; i < sExtraList.size(); i++) {
            BaseItem product = sExtraList.get(i);
            if (product.mMovieId == movieId) {
                return product;
            }
        }
        return null;
    }
    /**
     * Builds a new list on each call and keeps the extras' order. Items that are not BonusItem are
     * skipped before their content type is read.
     */
    public static ArrayList<BonusItem> getVrContent() {
        ArrayList<BonusItem> vrContent = new ArrayList<>();
        for (int i = 0; i < sExtraList.size(); i++) {
            BaseItem product = sExtraList.get(i);
            // Only extras that are BonusItem instances expose getContentType, so series and other
            // subclasses in the extras list are ignored here.
            if (product instanceof BonusItem) {
                BonusItem bonus = (BonusItem) product;
                // Content types 6 and 7 are the VR videos
                if (bonus.getContentType() == 6 || bonus.getContentType() == 7) {
                    vrContent.add(bonus);
                }
            }
        }
        return vrContent;
    }

    /**
     * Clears lists
     */
    public static void resetLists(Context context) {
        // Only these six in-memory lists are emptied. Genres, forced content and theater skins
        // keep their values, and the cache files on disk remain until they are next written.
        sCollectionList.clear();
        sRedeemableList.clear();
        sExtraList.clear();
        sBrickList.clear();
        sFeatureList.clear();
        sNotifications.clear();

        DataManager.setPreference(context, BONUS_HASH, "");
        DataManager.setPreference(context, CONTENT_HASH, "");
        DataManager.setPreference(context, SELECTION_HASH, "");
        // Overwriting the last-updated stamps with a value that cannot be parsed makes the next
        // shouldGetBrickContent and shouldGetFeatureContent calls return true.
        DataManager.setPreference(context, BRICK_LAST_UPDATED, "");
        DataManager.setPreference(context, FEATURE_LAST_UPDATED, "");
    }

    /**
     * Change an item from the redeemable list to the collection list
     */
    public static void redeemMovie(BaseItem movie, int definition, Context context) {
        // The definition is set on the passed object, and that same object is what gets appended
        // to the collection.
        movie.mUserDefinition = definition;
        for (int i = 0; i < sRedeemableList.size(); i++) {
            BaseItem item = sRedeemableList.get(i);
            if (item.mMovieId == movie.mMovieId) {
                // The loop only confirms that an entry with the same id exists. remove(Object)
                // then deletes the first element equal to the passed object, so whether anything
                // is removed depends on BaseItem's equality.
                sRedeemableList.remove(movie);
                break;
            }
        }

        // The item is appended whether or not anything was removed above, so calling this twice
        // for the same movie adds it twice.
        sCollectionList.add(movie);

        // Removes the first entry with this id from each genre, then drops any genre left empty.
        // The i-- makes the loop revisit the index that the following genre has shifted into.
        // Example: with genres A and B, where A held only this movie, A is removed at index 0, i
        // goes back to 0, and B is checked next.
        for (int i = 0; i < sGenres.size(); i++) {
            GetGenresRequest.Response.GenreItem genre = sGenres.get(i);
            for (int j = 0; j < genre.mContent.size(); j++) {
                if (genre.mContent.get(j).mMovieId == movie.mMovieId) {
                    genre.mContent.remove(j);
                    break;
                }
            }
            if (genre.mContent.size() == 0) {
                sGenres.remove(i);
                i--;
            }
        }

        // Persists the changed collection and redeemable lists. The genre list is not part of the
        // cache.
        cacheContentLists(context);
    }

    /**
     * Applies a new default audio language to collection items that offer it. Items whose download
     * state is not 0 are skipped, so content already downloading or downloaded keeps the language
     * its audio download state refers to. The change stays in memory; nothing is cached here.
     */
    public static void updateDefaultAudioLanguage(String language) {
        for (int i = 0; i < sCollectionList.size(); i++) {
            BaseItem movie = sCollectionList.get(i);
            if (movie instanceof SeriesItem) {
                SeriesItem serie = (SeriesItem) movie;
                boolean downloading = false;
                // A series counts as downloading when any episode has a non-zero state; the series
                // object's own state is not checked.
                for (int j = 0; j < serie.mEpisodes.size(); j++) {
                    if (serie.mEpisodes.get(j).getDownloadState() != 0) {
                        downloading = true;
                        break;
                    }
                }
                // contains is case-sensitive, so the argument must match the exact spelling of the
                // codes stored on the item.
                if (!downloading && serie.mAudioLanguages.contains(language)) {
                    movie.mCurrentAudioLanguage = language;
                }
            } else {
                if (movie.getDownloadState() == 0 && movie.mAudioLanguages.contains(language)) {
                    movie.mCurrentAudioLanguage = language;
                }
            }
        }
    }

    /**
     * Follows the same rules as updateDefaultAudioLanguage, but sets the current subtitle language
     * from each item's subtitle list.
     */
    public static void updateDefaultSubLanguage(String language) {
        for (int i = 0; i < sCollectionList.size(); i++) {
            BaseItem movie = sCollectionList.get(i);
            if (movie instanceof SeriesItem) {
                SeriesItem serie = (SeriesItem) movie;
                boolean downloading = false;
                for (int j = 0; j < serie.mEpisodes.size(); j++) {
                    if (serie.mEpisodes.get(j).getDownloadState() != 0) {
                        downloading = true;
                        break;
                    }
                }
                if (!downloading && serie.mSubtitleLanguages.contains(language)) {
                    movie.mCurrentSubLanguage = language;
                }
            } else {
                if (movie.getDownloadState() == 0 && movie.mSubtitleLanguages.contains(language)) {
                    movie.mCurrentSubLanguage = language;
                }
            }
        }
    }

    /**
     * Replaces the collection with a freshly received list. An empty in-memory collection is
     * treated as a first load, and each item takes the saved audio and subtitle settings.
     * Otherwise, state is carried over from the current item with the same id. Unlike
     * cacheCollectionList, nothing is written to disk.
     */
    public static void mergeWithCollectionFromCache(Context context, List<BaseItem> movieList) {
        if (sCollectionList.size() == 0) {
            // This is the first load so use the saved values for language and entitlement to set values
            for (int i = 0; i < movieList.size(); i++) {
                BaseItem movie = movieList.get(i);
                if (movie instanceof SeriesItem) {
                    SeriesItem episode = (SeriesItem) movie;
                    for (int j = 0; j < episode.mAudioLanguages.size(); j++) {
                        // getStringPreference decrypts the setting file again for every
                        // comparison, once per language entry. The match ignores case but stores
                        // the item's own spelling, so a saved "en" selects "EN" when the item
                        // lists it. Items with no matching language keep their current value.
                        if (episode.mAudioLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
                            episode.mCurrentAudioLanguage = episode.mAudioLanguages.get(j);
                            break;
                        }
                    }
                    for (int j = 0; j < episode.mSubtitleLanguages.size(); j++) {
                        if (episode.mSubtitleLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, SUB_LANGUAGE_SETTING))) {
                            episode.mCurrentSubLanguage = episode.mSubtitleLanguages.get(j);
                            break;
                        }
                    }
                } else {
                    for (int j = 0; j < movie.mAudioLanguages.size(); j++) {
                        if (movie.mAudioLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
                            movie.mCurrentAudioLanguage = movie.mAudioLanguages.get(j);
                            break;
                        }
                    }
                    for (int j = 0; j < movie.mSubtitleLanguages.size(); j++) {
                        if (movie.mSubtitleLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, SUB_LANGUAGE_SETTING))) {
                            movie.mCurrentSubLanguage = movie.mSubtitleLanguages.get(j);
                            break;
                        }
                    }
                }
            }
        } else {
            // Carry over the state from the current list
            for (int i = 0; i < movieList.size(); i++) {
                BaseItem movie = movieList.get(i);
                for (int j = 0; j < sCollectionList.size(); j++) {
                    BaseItem cachedMovie = sCollectionList.get(j);
                    // If we have found the cached item
                    if (cachedMovie.mMovieId == movie.mMovieId) {
                        movie.mCurrentAudioLanguage = cachedMovie.mCurrentAudioLanguage;
                        movie.mCurrentSubLanguage = cachedMovie.mCurrentSubLanguage;
                        movie.setDownloadDetails(cachedMovie.getDownloadDetails());
                        movie.setDownloadState(cachedMovie.getDownloadState());
                        movie.setDashManifest(cachedMovie.getDashManifest());

                        if (movie instanceof SeriesItem) {
                            SeriesItem cachedEpisode = (SeriesItem) cachedMovie;
                            SeriesItem episode = (SeriesItem) movie;
                            // Episode quality is copied by position, not by episode id, and only
                            // up to the shorter list. Example: a new series with five episodes
                            // over a cached one with three copies qualities into episodes 1 to 3,
                            // and episodes 4 and 5 keep their own.
                            for (int k = 0; k < episode.mEpisodes.size(); k++) {
                                if (k >= cachedEpisode.mEpisodes.size()) {
                                    break;
                                }
                                episode.mEpisodes.get(k).mCurrentQuality = cachedEpisode.mEpisodes.get(k).mCurrentQuality;
                            }
                        } else {
                            // Every non-series collection item must be a MovieItem here. Otherwise
                            // the cast throws ClassCastException out of the method before the list
                            // is replaced.
                            MovieItem cachedMovieItem = (MovieItem) cachedMovie;
                            MovieItem movieItem = (MovieItem) movie;
                            movieItem.mCurrentQuality = cachedMovieItem.mCurrentQuality;
                        }

                        break;
                    }
                }
            }
        }
        // The caller's list object itself is stored, so later changes the caller makes to it show
        // up in sCollectionList.
        sCollectionList = movieList;
    }
    /**
     * Performs the same merge as mergeWithCollectionFromCache, except that the DASH manifest is
     * not carried over, so each item keeps the manifest from the new list. It then serializes the
     * collection to the per-user cache file.
     */
    public static void cacheCollectionList(Context context, List<BaseItem> movieList) {
        if (sCollectionList.size() == 0) {
            // This is the first load so use the saved values for language and entitlement to set values
            for (int i = 0; i < movieList.size(); i++) {
                BaseItem movie = movieList.get(i);
                if (movie instanceof SeriesItem) {
                    SeriesItem episode = (SeriesItem) movie;
                    for (int j = 0; j < episode.mAudioLanguages.size(); j++) {
                        if (episode.mAudioLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
                            episode.mCurrentAudioLanguage = episode.mAudioLanguages.get(j);
                            break;
                        }
                    }
                    for (int j = 0; j < episode.mSubtitleLanguages.size(); j++) {
                        if (episode.mSubtitleLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, SUB_LANGUAGE_SETTING))) {
                            episode.mCurrentSubLanguage = episode.mSubtitleLanguages.get(j);
                            break;
                        }
                    }
                } else {
                    for (int j = 0; j < movie.mAudioLanguages.size(); j++) {
                        if (movie.mAudioLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
                            movie.mCurrentAudioLanguage = movie.mAudioLanguages.get(j);
                            break;
                        }
                    }
                    for (int j = 0; j < movie.mSubtitleLanguages.size(); j++) {
                        if (movie.mSubtitleLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, SUB_LANGUAGE_SETTING))) {
                            movie.mCurrentSubLanguage = movie.mSubtitleLanguages.get(j);
                            break;
                        }
                    }
                }
            }
        } else {
            // Carry over the state from the current list
            for (int i = 0; i < movieList.size(); i++) {
                BaseItem movie = movieList.get(i);
                for (int j = 0; j < sCollectionList.size(); j++) {
                    BaseItem cachedMovie = sCollectionList.get(j);
                    // If we have found the cached item
                    if (cachedMovie.mMovieId == movie.mMovieId) {
                        movie.mCurrentAudioLanguage = cachedMovie.mCurrentAudioLanguage;
                        movie.mCurrentSubLanguage = cachedMovie.mCurrentSubLanguage;
                        movie.setDownloadDetails(cachedMovie.getDownloadDetails());
                        movie.setDownloadState(cachedMovie.getDownloadState());
                        if (movie instanceof SeriesItem) {
                            SeriesItem cachedEpisode = (SeriesItem) cachedMovie;
                            SeriesItem episode = (SeriesItem) movie;
                            for (int k = 0; k < episode.mEpisodes.size(); k++) {
                                if (k >= cachedEpisode.mEpisodes.size()) {
                                    break;
                                }
                                episode.mEpisodes.get(k).mCurrentQuality = cachedEpisode.mEpisodes.get(k).mCurrentQuality;
                            }
                        } else {
                            MovieItem cachedMovieItem = (MovieItem) cachedMovie;
                            MovieItem movieItem = (MovieItem) movie;
                            movieItem.mCurrentQuality = cachedMovieItem.mCurrentQuality;
                        }

                        break;
                    }
                }
            }
        }
        // The in-memory list is replaced before the write is attempted, so a failed write only
        // leaves the file on disk out of date.
        sCollectionList = movieList;
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), CONTENT_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // writeObject needs every item, and every object it references, to be Serializable.
            // Otherwise it throws, and the catch leaves the truncated file behind.
            oos.writeObject(sCollectionList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Store list to cache
     */
    public static void cacheContentLists(Context context) {
        // Write to files
        try {
            // Each of the five lists is written in its own try block, so a failure in one does not
            // stop the others. Genres, notifications and theater skins are not written. The user
            // email is decrypted again in every block.
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), CONTENT_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sCollectionList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), BONUS_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sExtraList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), SELECTION_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sRedeemableList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), BRICK_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sBrickList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), FEATURE_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sFeatureList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reloads the lists from the per-user cache files, replacing the static fields with the
     * deserialized objects. If the collection file is missing, it returns the current collection
     * immediately and skips the other four lists and the language sort. A read failure in any
     * single block leaves that list as it was.
     */
    public static List<BaseItem> getCachedContentLists(Context context) {
        // Grab from files if possible
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File f = new File(context.getCacheDir(), CONTENT_CACHE + userName);
            if (!f.exists()) {
                return sCollectionList;
            }
            ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(f));
            // The cast is unchecked: a file holding a non-List throws here and is caught, while a
            // List with other element types fails only later, when its items are used.
            sCollectionList = (List<BaseItem>)inputStream.readObject();
            inputStream.close();
        } catch (Exception e) {
            // Didn't manage to read the file
        }
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File f = new File(context.getCacheDir(), BONUS_CACHE + userName);
            if (f.exists()) {
                ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(f));
                sExtraList = (List<BaseItem>)inputStream.readObject();
                inputStream.close();
            }
        } catch (Exception e) {
            // Didn't manage to read the file
        }
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File f = new File(context.getCacheDir(), SELECTION_CACHE + userName);
            if (f.exists()) {
                ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(f));
                sRedeemableList = (List<BaseItem>)inputStream.readObject();
                inputStream.close();
            }
        } catch (Exception e) {
            // Didn't manage to read the file
        }
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File f = new File(context.getCacheDir(), FEATURE_CACHE + userName);
            if (f.exists()) {
                ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(f));
                sFeatureList = (List<FeatureItem>)inputStream.readObject();
                inputStream.close();
            }
        } catch (Exception e) {
            // Didn't manage to read the file
        }
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File f = new File(context.getCacheDir(), BRICK_CACHE + userName);
            if (f.exists()) {
                ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(f));
                sBrickList = (List<FeatureItem>)inputStream.readObject();
                inputStream.close();
            }
        } catch (Exception e) {
            // Didn't manage to read the file
        }

        // Reached only when the collection file existed, whether or not reading it succeeded. It
        // reorders the language codes of the collection, redeemable and extras items before the
        // collection is returned.
        sortMovieLanguages();
        return sCollectionList;
    }

    /**
     * The extras version of mergeWithCollectionFromCache. The first-load test uses sExtraList, the
     * saved language settings are applied the same way, and only memory is updated.
     */
    public static void mergeWithExtrasFromCache(Context context, List<BaseItem> extrasList) {
        if (sExtraList.size() == 0) {
            // This is the first load so use the saved values for language and entitlement to set values
            for (int i = 0; i < extrasList.size(); i++) {
                BaseItem movie = extrasList.get(i);
                if (movie instanceof SeriesItem) {
                    SeriesItem episode = (SeriesItem) movie;
                    for (int j = 0; j < episode.mAudioLanguages.size(); j++) {
                        if (episode.mAudioLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
                            episode.mCurrentAudioLanguage = episode.mAudioLanguages.get(j);
                            break;
                        }
                    }
                    for (int j = 0; j < episode.mSubtitleLanguages.size(); j++) {
                        if (episode.mSubtitleLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, SUB_LANGUAGE_SETTING))) {
                            episode.mCurrentSubLanguage = episode.mSubtitleLanguages.get(j);
                            break;
                        }
                    }
                } else {
                    for (int j = 0; j < movie.mAudioLanguages.size(); j++) {
                        if (movie.mAudioLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
                            movie.mCurrentAudioLanguage = movie.mAudioLanguages.get(j);
                            break;
                        }
                    }
                    for (int j = 0; j < movie.mSubtitleLanguages.size(); j++) {
                        if (movie.mSubtitleLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, SUB_LANGUAGE_SETTING))) {
                            movie.mCurrentSubLanguage = movie.mSubtitleLanguages.get(j);
                            break;
                        }
                    }
                }
            }
        } else {
            // Carry over the state from the current list
            for (int i = 0; i < extrasList.size(); i++) {
                BaseItem movie = extrasList.get(i);
                for (int j = 0; j < sExtraList.size(); j++) {
                    BaseItem cachedMovie = sExtraList.get(j);
                    // If we have found the cached item
                    if (cachedMovie.mMovieId == movie.mMovieId) {
                        movie.mCurrentAudioLanguage = cachedMovie.mCurrentAudioLanguage;
                        movie.mCurrentSubLanguage = cachedMovie.mCurrentSubLanguage;
                        movie.setDownloadDetails(cachedMovie.getDownloadDetails());
                        movie.setDownloadState(cachedMovie.getDownloadState());
                        movie.setDashManifest(cachedMovie.getDashManifest());

                        if (movie instanceof SeriesItem) {
                            SeriesItem cachedEpisode = (SeriesItem) cachedMovie;
                            SeriesItem episode = (SeriesItem) movie;
                            for (int k = 0; k < episode.mEpisodes.size(); k++) {
                                if (k >= cachedEpisode.mEpisodes.size()) {
                                    break;
                                }
                                episode.mEpisodes.get(k).mCurrentQuality = cachedEpisode.mEpisodes.get(k).mCurrentQuality;
                            }
                        } else {
                            // Non-series extras must be BonusItem for this quality copy. Any other
                            // subclass throws ClassCastException before sExtraList is replaced.
                            BonusItem cachedMovieItem = (BonusItem) cachedMovie;
                            BonusItem movieItem = (BonusItem) movie;
                            movieItem.mCurrentQuality = cachedMovieItem.mCurrentQuality;
                        }

                        break;
                    }
                }
            }
        }
        sExtraList = extrasList;
    }
    /**
     * Performs the same merge as mergeWithExtrasFromCache, except that the current manifest is not
     * carried over. It then writes the extras to the per-user BONUS_CACHE file.
     */
    public static void cacheExtrasList(Context context, List<BaseItem> extrasList) {
        if (sExtraList.size() == 0) {
            // This is the first load so use the saved values for language and entitlement to set values
            for (int i = 0; i < extrasList.size(); i++) {
                BaseItem movie = extrasList.get(i);
                if (movie instanceof SeriesItem) {
                    SeriesItem episode = (SeriesItem) movie;
                    for (int j = 0; j < episode.mAudioLanguages.size(); j++) {
                        if (episode.mAudioLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
                            episode.mCurrentAudioLanguage = episode.mAudioLanguages.get(j);
                            break;
                        }
                    }
                    for (int j = 0; j < episode.mSubtitleLanguages.size(); j++) {
                        if (episode.mSubtitleLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, SUB_LANGUAGE_SETTING))) {
                            episode.mCurrentSubLanguage = episode.mSubtitleLanguages.get(j);
                            break;
                        }
                    }
                } else {
                    for (int j = 0; j < movie.mAudioLanguages.size(); j++) {
                        if (movie.mAudioLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, AUDIO_LANGUAGE_SETTING))) {
                            movie.mCurrentAudioLanguage = movie.mAudioLanguages.get(j);
                            break;
                        }
                    }
                    for (int j = 0; j < movie.mSubtitleLanguages.size(); j++) {
                        if (movie.mSubtitleLanguages.get(j).equalsIgnoreCase(DataManager.getStringPreference(context, SUB_LANGUAGE_SETTING))) {
                            movie.mCurrentSubLanguage = movie.mSubtitleLanguages.get(j);
                            break;
                        }
                    }
                }
            }
        } else {
            // Carry over the state from the current list
            for (int i = 0; i < extrasList.size(); i++) {
                BaseItem movie = extrasList.get(i);
                for (int j = 0; j < sExtraList.size(); j++) {
                    BaseItem cachedMovie = sExtraList.get(j);
                    // If we have found the cached item
                    if (cachedMovie.mMovieId == movie.mMovieId) {
                        movie.mCurrentAudioLanguage = cachedMovie.mCurrentAudioLanguage;
                        movie.mCurrentSubLanguage = cachedMovie.mCurrentSubLanguage;
                        movie.setDownloadDetails(cachedMovie.getDownloadDetails());
                        movie.setDownloadState(cachedMovie.getDownloadState());
                        if (movie instanceof SeriesItem) {
                            SeriesItem cachedEpisode = (SeriesItem) cachedMovie;
                            SeriesItem episode = (SeriesItem) movie;
                            for (int k = 0; k < episode.mEpisodes.size(); k++) {
                                if (k >= cachedEpisode.mEpisodes.size()) {
                                    break;
                                }
                                episode.mEpisodes.get(k).mCurrentQuality = cachedEpisode.mEpisodes.get(k).mCurrentQuality;
                            }
                        } else {
                            BonusItem cachedMovieItem = (BonusItem) cachedMovie;
                            BonusItem movieItem = (BonusItem) movie;
                            movieItem.mCurrentQuality = cachedMovieItem.mCurrentQuality;
                        }

                        break;
                    }
                }
            }
        }
        sExtraList = extrasList;
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), BONUS_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sExtraList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the redeemable list with no state carried over and no language sort, then writes it
     * to disk. Failures are silent.
     */
    public static void cacheSelectionList(Context context, List<BaseItem> moviesList) {
        sRedeemableList = moviesList;
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), SELECTION_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sRedeemableList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }
    /**
     * Replaces the brick list wholesale, with no merge, and writes it to its per-user file. Write
     * errors are swallowed.
     */
    public static void cacheBrickList(Context context, List<FeatureItem> bricksList) {
        sBrickList = bricksList;

        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), BRICK_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sBrickList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }
    /**
     * Replaces the feature list wholesale and writes it to its per-user file, the same way as the
     * brick list.
     */
    public static void cacheFeatureList(Context context, List<FeatureItem> featuresList) {
        sFeatureList = featuresList;

        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), FEATURE_CACHE + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sFeatureList);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * The name is "MetaData" followed by the movie id and the text returned by
     * LocationHelper.getISOLocation. The user email is not part of it, so cached metadata is
     * shared by every account on the device.
     */
    private static String getMetaDataCacheName(Context context, int movieId) {
        String cacheName = "MetaData" + movieId;
        cacheName += LocationHelper.getISOLocation(context);
        cacheName += LocationHelper.getISOLocation(context);
        return cacheName;
    }

    /**
     * Overwrites any earlier metadata stored under the same name. Serialization errors are
     * swallowed, so callers are not told whether the cache was written.
     */
    public static void cacheMetaData(Context context, MovieMetadataRequest.Response metadata, int movieId) {
        try {
            File file = new File(context.getCacheDir(), getMetaDataCacheName(context, movieId));
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(metadata);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null both when no file exists and when reading or casting fails, so callers cannot
     * tell a cache miss from an unreadable file.
     */
    public static MovieMetadataRequest.Response getCachedMetaData(Context context, int movieId) {
        try {
            File file = new File(context.getCacheDir(), getMetaDataCacheName(context, movieId));
            if (!file.exists()) {
                return null;
            } else {
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream inputStream = new ObjectInputStream(fis);
                MovieMetadataRequest.Response metaData = (MovieMetadataRequest.Response)inputStream.readObject();
                inputStream.close();
                fis.close();
                return metaData;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Movie-level download details go to "DownloadInfo" plus the movie id. The episode overload
     * adds a hyphen and the episode id, so movie 42, episode 3 uses "DownloadInfo42-3", which
     * cannot collide with movie 423's "DownloadInfo423". These files are not per user.
     */
    public static void cacheDownloadInfo(Context context, ProductDetails details, int movieId) {
        try {
            File file = new File(context.getCacheDir(), "DownloadInfo" + movieId);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(details);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Reads must use the same movie and episode ids as this write, because the reader builds the
     * file name the same way.
     */
    public static void cacheDownloadInfo(Context context, ProductDetails details, int movieId, int episodeId) {
        String id = movieId + "-" + episodeId;
        try {
            File file = new File(context.getCacheDir(), "DownloadInfo" + id);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(details);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null on a miss or a failed read. It pairs with the single-id cacheDownloadInfo.
     */
    public static ProductDetails getCacheDownloadInfo(Context context, int movieId) {
        try {
            File file = new File(context.getCacheDir(), "DownloadInfo" + movieId);
            if (!file.exists()) {
                return null;
            } else {
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream inputStream = new ObjectInputStream(fis);
                ProductDetails details = (ProductDetails)inputStream.readObject();
                inputStream.close();
                fis.close();
                return details;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads the episode-level file written by the four-argument cacheDownloadInfo. Returns null on
     * a miss or a failed read.
     */
    public static ProductDetails getCacheDownloadInfo(Context context, int movieId, int episodeId) {
        String id = movieId + "-" + episodeId;
        try {
            File file = new File(context.getCacheDir(), "DownloadInfo" + id);
            if (!file.exists()) {
                return null;
            } else {
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream inputStream = new ObjectInputStream(fis);
                ProductDetails details = (ProductDetails)inputStream.readObject();
                inputStream.close();
                fis.close();
                return details;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Theater skins use their own per-user file name prefix rather than one of the cache
     * constants, and the field is replaced before the write.
     */
    public static void cacheTheaterSkins(Context context, ArrayList<TheaterSkinItem> skins) {
        sTheaterSkins = skins;

        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File file = new File(context.getCacheDir(), "TheaterSkinList" + userName);
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(sTheaterSkins);
            oos.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * When the file is absent, the current field is returned, which is null until something sets
     * it. A failed read also leaves the current value in place.
     */
    public static ArrayList<TheaterSkinItem> getCachedTheaterSkins(Context context) {
        // Grab from files if possible
        try {
            String userName = DataManager.getStringPreference(context, DataManager.USER_EMAIL);

            File f = new File(context.getCacheDir(), "TheaterSkinList" + userName);
            if (!f.exists()) {
                return sTheaterSkins;
            }
            ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(f));
            sTheaterSkins = (ArrayList<TheaterSkinItem>)inputStream.readObject();
            inputStream.close();
        } catch (Exception e) {
            // Didn't manage to read the file
        }
        return sTheaterSkins;
    }

    /**
     * Sorts the languages of each item into a fixed order, dropping languages not in that order
     */
    public static void sortMovieLanguages() {
        // The position of each code in this list sets the order applied to every item, and codes
        // absent from it are removed. Example: audio FR, xx, EN becomes EN, FR. The test is
        // case-sensitive, so a lowercase code on an item is dropped.
        ArrayList<String> languages = new ArrayList<>();

        languages.add("AR");
        languages.add("CS");
        languages.add("DA");
        languages.add("NL");
        languages.add("EN");
        languages.add("FI");
        languages.add("FR");
        languages.add("DE");
        languages.add("EL");
        languages.add("HI");
        languages.add("HU");
        languages.add("ID");
        languages.add("IT");
        languages.add("JA");
        languages.add("MS");
        languages.add("NO");
        languages.add("PL");
        languages.add("PT");
        languages.add("PP");
        languages.add("RU");
        languages.add("ZH");
        languages.add("SK");
        languages.add("ES");
        languages.add("CA");
        languages.add("SV");
        languages.add("TH");
        languages.add("CN");
        languages.add("TR");
        languages.add("VI");

        // New ArrayLists replace each item's language lists, so any reference held to an old list
        // no longer reflects the item. The current audio and subtitle fields are left unchanged,
        // even when their code was dropped.
        for (int i = 0; i < sCollectionList.size(); i++) {
            BaseItem movie = sCollectionList.get(i);
            if (movie instanceof SeriesItem) {
                SeriesItem serie = (SeriesItem) movie;

                ArrayList<String> listToChange = new ArrayList<>();
                ArrayList<String> listToChangeSub = new ArrayList<>();
                for (int k = 0; k < languages.size(); k++) {
                    if (serie.mAudioLanguages.contains(languages.get(k))) {
                        listToChange.add(languages.get(k));
                    }
                    if (serie.mSubtitleLanguages.contains(languages.get(k))) {
                        listToChangeSub.add(languages.get(k));
                    }
                }
                serie.mAudioLanguages = listToChange;
                serie.mSubtitleLanguages = listToChangeSub;
            } else {
                ArrayList<String> listToChange = new ArrayList<>();
                ArrayList<String> listToChangeSub = new ArrayList<>();
                for (int k = 0; k < languages.size(); k++) {
                    if (movie.mAudioLanguages.contains(languages.get(k))) {
                        listToChange.add(languages.get(k));
                    }
                    if (movie.mSubtitleLanguages.contains(languages.get(k))) {
                        listToChangeSub.add(languages.get(k));
                    }
                }
                movie.mAudioLanguages = listToChange;
                movie.mSubtitleLanguages = listToChangeSub;
            }
        }
        for (int i = 0; i < sRedeemableList.size(); i++) {
            BaseItem movie = sRedeemableList.get(i);
            if (movie instanceof SeriesItem) {
                SeriesItem serie = (SeriesItem) movie;

                ArrayList<String> listToChange = new ArrayList<>();
                ArrayList<String> listToChangeSub = new ArrayList<>();
                for (int k = 0; k < languages.size(); k++) {
                    if (serie.mAudioLanguages.contains(languages.get(k))) {
                        listToChange.add(languages.get(k));
                    }
                    if (serie.mSubtitleLanguages.contains(languages.get(k))) {
                        listToChangeSub.add(languages.get(k));
                    }
                }
                serie.mAudioLanguages = listToChange;
                serie.mSubtitleLanguages = listToChangeSub;
            } else {
                // Non-series redeemable items are cast to MovieItem, so any other subclass in this
                // list would throw ClassCastException.
                MovieItem movieItem = (MovieItem) movie;
                ArrayList<String> listToChange = new ArrayList<>();
                ArrayList<String> listToChangeSub = new ArrayList<>();
                for (int k = 0; k < languages.size(); k++) {
                    if (movieItem.mAudioLanguages.contains(languages.get(k))) {
                        listToChange.add(languages.get(k));
                    }
                    if (movieItem.mSubtitleLanguages.contains(languages.get(k))) {
                        listToChangeSub.add(languages.get(k));
                    }
                }
                movieItem.mAudioLanguages = listToChange;
                movieItem.mSubtitleLanguages = listToChangeSub;
            }
        }
        // Extras get no series check; their language lists are reached through BaseItem and
        // reordered the same way.
        for (int i = 0; i < sExtraList.size(); i++) {
            BaseItem movie = sExtraList.get(i);
            ArrayList<String> listToChange = new ArrayList<>();
            ArrayList<String> listToChangeSub = new ArrayList<>();
            for (int k = 0; k < languages.size(); k++) {
                if (movie.mAudioLanguages.contains(languages.get(k))) {
                    listToChange.add(languages.get(k));
                }
                if (movie.mSubtitleLanguages.contains(languages.get(k))) {
                    listToChangeSub.add(languages.get(k));
                }
            }
            movie.mAudioLanguages = listToChange;
            movie.mSubtitleLanguages = listToChangeSub;
        }
    }

    /**
     * Counts only notifications whose mRead flag is false. Returns 0 for an empty list.
     */
    public static int getNotificationCount() {
        int count = 0;
        for (int i = 0; i < sNotifications.size(); i++) {
            GetNotificationsRequest.Response.Notification not = sNotifications.get(i);
            if (!not.mRead) {
                count++;
            }
        }
        return count;
    }

    /**
     * Searches the titles of all content lists for the given filter
     */
    public static ArrayList<BaseItem> searchContentTitles(String filter) {
        // An item matches when its lowercased title contains the trimmed, lowercased filter; case
        // conversion uses the default locale. Results keep the order collection, extras,
        // redeemable, and an item held in more than one list appears once per list.
        ArrayList<BaseItem> searches = new ArrayList<>();
        for (int i = 0; i < sCollectionList.size(); i++) {
            BaseItem item = sCollectionList.get(i);

            String title = item.mTitle.toLowerCase();

            if (title.contains(filter.toLowerCase().trim())) {
                searches.add(item);
            }
        }

        if (sExtraList != null) {
            for (int i = 0; i < sExtraList.size(); i++) {
                BaseItem item = sExtraList.get(i);

                String title = item.mTitle.toLowerCase();

                if (title.contains(filter.toLowerCase().trim())) {
                    searches.add(item);
                }
            }
        }
        if (sRedeemableList != null) {
            for (int i = 0; i < sRedeemableList.size(); i++) {
                BaseItem item = sRedeemableList.get(i);

                String title = item.mTitle.toLowerCase();

                if (title.contains(filter.toLowerCase().trim())) {
                    searches.add(item);
                }
            }
        }
        return searches;
    }

    /**
     * Stays null until initUserAgent runs, so getUserAgent returns null if called first.
     * ExoPlayer's Util.getUserAgent combines the given name with the app version and platform
     * details.
     */
    private static String sUserAgent = null;
    public static void initUserAgent(Context context) {
        sUserAgent = Util.getUserAgent(context, "MoviePromo");
    }
    public static String getUserAgent() {
        return sUserAgent;
    }

    /**
     * URL-encodes the model name in UTF-8 so it can go into a query string. Spaces become plus
     * signs, so "Model X 1" becomes "Model+X+1". The catch covers the checked encoding exception.
     */
    public static String getDeviceModel() {
        try {
            return URLEncoder.encode(Build.MODEL, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Compares the server's refresh stamp with the stored one. When the server stamp is newer, it
     * stores that stamp before returning true, so a second call with the same stamp returns false
     * whether or not the caller's fetch succeeded.
     */
    public static boolean shouldGetFeatureContent(Context context, String currentRefresh) {
        boolean shouldUpdate = shouldGetContent(currentRefresh, DataManager.getStringPreference(context, FEATURE_LAST_UPDATED));
        if (shouldUpdate) {
            setPreference(context, FEATURE_LAST_UPDATED, currentRefresh);
        }
        return shouldUpdate;
    }

    /**
     * Applies the same rule to the brick stamp, which is kept in a separate encrypted file from
     * the feature stamp.
     */
    public static boolean shouldGetBrickContent(Context context, String currentRefresh) {
        boolean shouldUpdate = shouldGetContent(currentRefresh, DataManager.getStringPreference(context, BRICK_LAST_UPDATED));
        if (shouldUpdate) {
            setPreference(context, BRICK_LAST_UPDATED, currentRefresh);
        }
        return  shouldUpdate;
    }

    /**
     * Both stamps are parsed as dd/MM/yyyy HH:mm:ss in UTC. If either fails to parse, the method
     * returns true, so an unset or malformed stamp always triggers a refresh. Otherwise only a
     * strictly later current stamp returns true: one second later gives true, and the identical
     * stamp gives false.
     */
    private static boolean shouldGetContent(String currentRefresh, String previousRefresh) {
        Calendar previousUpdate = GregorianCalendar.getInstance();
        try {
            // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
            // over into the next year instead of throwing ParseException.
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            previousUpdate.setTime(format.parse(previousRefresh));
        } catch (ParseException e) {
            return true;
        }

        Calendar currentUpdate = GregorianCalendar.getInstance();
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            currentUpdate.setTime(format.parse(currentRefresh));
        } catch (ParseException e) {
            return true;
        }

        long previousLong = previousUpdate.getTimeInMillis();
        long currentLong = currentUpdate.getTimeInMillis();

        // Equal times return false, so repeating the same stamp never triggers a second refresh.
        return (currentLong > previousLong);
    }
}
