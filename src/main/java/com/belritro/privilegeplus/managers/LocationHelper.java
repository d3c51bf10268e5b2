/*
 * Resolves a country code for the device and maps the current locale to an uppercase language
 * code. Country lookup checks a debug override first, then a code saved in preferences, then the
 * cellular network. initialGPSRequest can instead get a code by geocoding a GPS fix. That path
 * keeps its state in static fields: the context, one pending listener and a shared Timer. A
 * request ends by a geocoded result, the provider being disabled, a registration exception or the
 * timeout, and each of these unregisters sLocListener and clears the pending listener so a new
 * request can start.
 */
package com.belritro.privilegeplus.managers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LocationHelper {

    public static final String ISO_LOCATION = "pm.ISO_LOCATION";

    /**
     * Holds the pending timeout task; the success and provider-disabled paths cancel it and swap
     * in a new instance.
     */
    private static Timer sTimer = new Timer();

    /**
     * 12000 ms, so a request with no usable fix fails after 12 seconds.
     */
    private static final int LOCATION_TIMEOUT = 12000;   // Length of time to wait for location before failing

    /**
     * Set by initialGPSRequest for the listener and timeout task, which run later; it stays set
     * after a request ends.
     */
    private static Context sContext;

    /**
     * When non-null it overrides both getSimLocation and getISOLocation; setting it back to null
     * turns the override off.
     */
    private static String DEBUG_COUNTRY = null;
    public static void setDebugLocale(String iso) { DEBUG_COUNTRY = iso; }
    public static String getDebugLocale() { return DEBUG_COUNTRY; }

    public static boolean hasLanguagePack(Context context) {
        if(context == null) return false;

        // True only when the cache directory holds a file named with the code from
        // getLanguageForLocale, e.g. a file "DE" for a German locale.
        return new File(context.getCacheDir(), getLanguageForLocale(context)).exists();
    }

    /**
     * Reads only Locale.getDefault(); the language is matched case-insensitively, and the country
     * is consulted only for zh, es and pt.
     */
    public static String getLanguageForLocale(Context context) {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Fallback for any language not listed below, e.g. ko_KR yields "EN".
        String retVal = "EN";

        if(language.equalsIgnoreCase("AR")) {
            retVal = "AR";
        }
        else if(language.equalsIgnoreCase("ZH")) {
            // zh_CN gives "ZH"; zh with any other country, such as zh_TW, gives "CN".
            if(country.equalsIgnoreCase("CN"))
                retVal = "ZH";
            else
                retVal = "CN";
        }
        else if(language.equalsIgnoreCase("CS")) {
            retVal = "CS";
        }
        else if(language.equalsIgnoreCase("DE")) {
            retVal = "DE";
        }
        else if(language.equalsIgnoreCase("EL")) {
            retVal = "EL";
        }
        else if(language.equalsIgnoreCase("ES")) {
            // es_ES gives "CA"; es with any other country, e.g. es_MX, gives "ES".
            if(country.equalsIgnoreCase("ES"))
                retVal = "CA";
            else
                retVal = "ES";
        }
        else if(language.equalsIgnoreCase("FR")) {
            retVal = "FR";
        }
        else if(language.equalsIgnoreCase("HI")) {
            retVal = "HI";
        }
        else if(language.equalsIgnoreCase("HU")) {
            retVal = "HU";
        }
        else if(language.equalsIgnoreCase("ID") || language.equalsIgnoreCase("IN")) {
            retVal = "ID";
        }
        else if(language.equalsIgnoreCase("MS")) {
            retVal = "MS";
        }
        else if(language.equalsIgnoreCase("NL")) {
            retVal = "NL";
        }
        else if(language.equalsIgnoreCase("NO") || language.equalsIgnoreCase("NB") || language.equalsIgnoreCase("NN")) {
            retVal = "NO";
        }
        else if(language.equalsIgnoreCase("PL")) {
            retVal = "PL";
        }
        else if(language.equalsIgnoreCase("PT")) {
            // pt_BR gives "PP"; pt with any other country gives "PT".
            if(country.equalsIgnoreCase("BR"))
                retVal = "PP";
            else
                retVal = "PT";
        }
        else if(language.equalsIgnoreCase("RU")) {
            retVal = "RU";
        }
        else if(language.equalsIgnoreCase("SK")) {
            retVal = "SK";
        }
        else if(language.equalsIgnoreCase("SV")) {
            retVal = "SV";
        }
        else if(language.equalsIgnoreCase("TH")) {
            retVal = "TH";
        }
        else if(language.equalsIgnoreCase("TR")) {
            retVal = "TR";
        }
        else if(language.equalsIgnoreCase("IT")) {
            retVal = "IT";
        }
        else if(language.equalsIgnoreCase("DA")) {
            retVal = "DA";
        }
        else if(language.equalsIgnoreCase("FI")) {
            retVal = "FI";
        }
        else if(language.equalsIgnoreCase("JA")) {
            retVal = "JA";
        }
        else if(language.equalsIgnoreCase("VI")) {
            retVal = "VI";
        }

        return retVal;
    }

    // Returns the saved ISO code if there is one, otherwise the country code reported by the cellular network
    public static String getSimLocation(Context context) {
        // The debug override wins even over a saved code.
        if(DEBUG_COUNTRY != null)
            return DEBUG_COUNTRY;

        String iso = getISOLocation(context);
        // A null or empty saved value falls through to the network country.
        if(iso != null && iso.length() > 0)
            return iso;
        else {
            // Get the location from the cellular network
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
        }
    }

    // Returns the manually entered global ISO code (or saved GPS reported code)
    public static String getISOLocation(Context context) {
        if(DEBUG_COUNTRY != null)
            return DEBUG_COUNTRY;

        return DataManager.getStringPreference(context, ISO_LOCATION);
    }

    // Saves either the manually entered, or gps location reported ISO code
    public static void saveISOLocation(Context context, String location) {
        // Overwrites any previous code; both getters return it from then on unless the debug
        // override is set.
        DataManager.setPreference(context, ISO_LOCATION, location);
    }



    /**
     * The single pending GPS request. Null means none is running, and the listener and timeout
     * task check it to tell whether the request has already ended.
     */
    private static LocationUpdateListener sUpdateListener = null;
    /**
     * Receives the outcome of initialGPSRequest: a geocoded country code, or a failure on timeout,
     * a disabled provider or a registration error.
     */
    public interface LocationUpdateListener {
        public void receivedLocation(String iso);
        public void locationFailed();
    }

    // Starts the GPS manager
    public static void initialGPSRequest(final Context context, LocationUpdateListener listener) {
        // Ensure only single listener
        if(sUpdateListener != null)
            return;

        // While a request is pending, a second call returns above without storing its listener, so
        // that caller is never notified.
        sContext = context;
        sUpdateListener = listener;

        LocationManager mainManager = (LocationManager)sContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // GPS only, with updates at most every 1000 ms or 1 metre; without location permission
            // this throws SecurityException, which the catch below handles.
            mainManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, sLocListener);

            // Timer to cancel location search
            sTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Uses the same class lock as the listener, so a late fix and the timeout
                    // cannot both finish the request.
                    synchronized (LocationHelper.class) {
                        if(sUpdateListener == null)
                            return;

                        ((LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(sLocListener);
                        sUpdateListener.locationFailed();
                        sUpdateListener = null;
                    }
                }
            }, LOCATION_TIMEOUT);
        } catch (Exception e) {
            // Registration or scheduling failed, so the request fails at once and frees the
            // single-listener slot.
            e.printStackTrace();
            ((LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(sLocListener);
            sUpdateListener.locationFailed();
            sUpdateListener = null;
        }
    }

    /**
     * Handles fixes for the pending request; it is registered once per request and removed on
     * every outcome.
     */
    private static LocationListener sLocListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // Ensure we didn't time out
            if(sUpdateListener == null)
                return;

            // Lookup the ISO code from the geocoder
            String iso = "";
            // Uses the saved context; the lookup below may do network I/O on the calling thread.
            Geocoder geocoder = new Geocoder(sContext, Locale.getDefault());
            List<Address> address;
            try {
                // Asks for up to 5 addresses and keeps the first non-null country code. An empty
                // list or an IOException leaves iso as "", which is still delivered as a result.
                // If every address has a null code, iso ends null and the request waits for the
                // next fix or the timeout.
                address = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 5);
                for(int i=0;i<address.size();i++) {
                    iso = address.get(i).getCountryCode();
                    if(iso != null)
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Return the result
            if(iso != null) {
                // The listener is checked again inside the lock because the timeout may have ended
                // the request after the unlocked check above.
                synchronized (LocationHelper.class) {
                    ((LocationManager)sContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(sLocListener);
                    if(sUpdateListener != null)
                        sUpdateListener.receivedLocation(iso);
                    // Cancelling drops the pending timeout task, so locationFailed cannot follow a
                    // success.
                    sTimer.cancel();
                    // A cancelled timer cannot schedule again, so later requests need a fresh one
                    sTimer = new Timer();
                    sUpdateListener = null;
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Turning GPS off while waiting fails the request at once instead of after the
            // timeout.
            synchronized (LocationHelper.class) {
                // Ensure we didn't time out
                if(sUpdateListener == null)
                    return;

                ((LocationManager)sContext.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(sLocListener);
                sUpdateListener.locationFailed();
                sTimer.cancel();
                sTimer = new Timer();
                sUpdateListener = null;
            }
        }

        // Neither enabling a provider nor a status change affects a pending request.
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
