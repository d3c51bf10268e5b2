package com.belritro.privilegeplus.retrieval;

import android.content.Context;
import android.util.Log;

import com.belritro.privilegeplus.fragments.listeners.TranslationListener;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.LanguagePackRequest;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Queues a LanguagePackRequest, then writes each returned translation file into the app cache
 * directory, named by its language.
 */
public class TranslationRetrievalThread implements NetworkResponseListener
{
    Context mContext;
    TranslationListener mListener;

    public TranslationRetrievalThread(Context context, TranslationListener listener)
    {
        mContext = context;
        mListener = listener;
    }

    public void start()
    {
        LanguagePackRequest request = new LanguagePackRequest(mContext);
        request.mResponseListener = this;
        NetworkManager.getInstance().queueNetworkRequest(request);
    }

    @Override
    public void failedWithException(ApiRequest request, Exception ex) {
        Log.e("TranslationThread", "Failed to get Translations");
        // A failed request still reports success, so the caller carries on with whatever
        // translation files are already cached.
        mListener.onSuccess();
    }

    @Override
    public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
        ArrayList<LanguagePackRequest.TranslationInfo> list = ((LanguagePackRequest.Response)response).mLangInfo;

        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Parsed in the device's default time zone. A missing or malformed value jumps to the
            // catch, and every file is downloaded without storing a timestamp.
            Date date = format.parse(((LanguagePackRequest.Response)response).mLastUpdated);
            long dateMillis = date.getTime();

            // An unchanged server timestamp means the cached files are current, so no download is
            // made.
            if (dateMillis == DataManager.getLongPreference(mContext, "pm.JSON_UPDATE"))
            {
                mListener.onSuccess();
                return;
            }

            // The timestamp is saved before downloading. A file that then fails is not fetched
            // again until the server timestamp changes.
            DataManager.setPreference(mContext, "pm.JSON_UPDATE", dateMillis);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        for(int i = 0; i < list.size(); i++)
        {
            LanguagePackRequest.TranslationInfo info = list.get(i);

            File cacheDir = mContext.getCacheDir();
            File file = new File(cacheDir, info.mLanguage);
            // Skips any language name whose path would resolve outside the cache directory, such
            // as one containing "..".
            if(!isInsideDirectory(cacheDir, file))
            {
                Log.e("TranslationThread", "Failed to save Translation - " + info.mLanguage);
                continue;
            }
            // Stays true if the connection fails, so an existing file is kept
            boolean exists = true;

            try
            {
                URLConnection connection = new URL(info.mUrl).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoInput(true);
                connection.connect();

                exists = file.exists();
                if(!exists)
                {
                    file.createNewFile();
                }

                InputStream is = new BufferedInputStream(connection.getInputStream());
                FileOutputStream fos = new FileOutputStream(file);

                int read = 0;
                // 1024 * 1024 = 1,048,576 bytes per read.
                byte[] bytes = new byte[1024 * 1024];

                while (read != -1)
                {
                    read = is.read(bytes);
                    if (read == -1)
                        continue;

                    fos.write(bytes, 0, read);
                }

                fos.close();
            }
            catch (Exception ex)
            {
                Log.e("TranslationThread", "Failed to save Translation - " + info.mLanguage);
                if(!exists)
                {
                    file.delete();
                }

                ex.printStackTrace();
            }
        }

        // Called once all entries are handled, even if some of them failed.
        mListener.onSuccess();
    }

    private static boolean isInsideDirectory(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as "cache2/x" from matching the base
            // "cache". Canonical paths resolve ".." and symbolic links first. An IOException
            // counts as outside.
            return filePath.startsWith(basePath + File.separator);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
