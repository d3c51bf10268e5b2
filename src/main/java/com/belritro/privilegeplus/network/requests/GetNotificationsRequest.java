/*
 * Fetches the user's notifications and parses them into serializable Notification records. The URL
 * carries the nonce passed to generateHttpRequestUrl along with the API key, session, device model
 * and OS release. The Response extends the download response base, overrides parseApiResponse and
 * appends one Notification for each element of the Notifications array.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;
import android.os.Build;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNotificationsRequest extends ApiDownloadRequest
{
    /**
     * Five %s slots, filled in order: key, session, nonce, model, release.
     */
    private static final String REQUEST_STRING = "GetNotifications" + "?apiKey=%s"
            + "&session=%s" + "&nonce=%s" + "&deviceModel=%s" + "&softwareVersion=%s";

    public GetNotificationsRequest(Context context)
    {
        super(context);

    }

    @Override
    public ApiResponse getResponse()
    {

        return new Response();
    }

    @Override
    public int getRequestType()
    {
        return ServiceConstants.ApiRequestCode.GET_NOTIFICATIONS.ordinal();
    }

    @Override
    public String generateHttpRequestUrl(String nonce)
    {

        StringBuilder builder = new StringBuilder("https://api.content-host.example/ContentService.svc/");
        // The nonce is placed as given. A null nonce is formatted by %s as the text null.
        builder.append(String.format(Locale.ENGLISH, REQUEST_STRING,
                DataManager.getApiKey(mContext), DataManager.getSession(mContext),
                nonce, DataManager.getDeviceModel(),
                Build.VERSION.RELEASE));

        return builder.toString();
    }

    public static class Response extends ApiDownloadResponse
    {
        private static final String NOTIFICATIONS_KEY = "Notifications";
        private static final String ID_KEY = "NotificationMessageId";
        private static final String READ_KEY = "Read";
        private static final String MESSAGE_KEY = "Message";
        private static final String NOTIFICATION_SUB_TYPE_KEY = "NotificationSubTypeId";

        /**
         * Starts empty, so a reply without a Notifications array leaves an empty list rather than
         * null.
         */
        public ArrayList<Notification> mNotifications = new ArrayList<>();

        @Override
        protected void parseApiResponse(JSONObject response) throws JSONException
        {
            JSONArray notificationArray = response.optJSONArray(NOTIFICATIONS_KEY);

            if (notificationArray != null)
            {
                JSONObject notificationObj;
                Notification item;
                for (int i = 0; i < notificationArray.length(); i++)
                {
                    // getJSONObject throws JSONException for an element that is not an object, and
                    // only the earlier notifications remain in the list.
                    notificationObj = notificationArray.getJSONObject(i);

                    item = new Notification();
                    // Missing fields default to id 0, an empty message, type 0 and unread.
                    item.mNotificationId = notificationObj.optLong(ID_KEY);
                    item.mMessage = notificationObj.optString(MESSAGE_KEY);
                    item.mNotificationType = notificationObj.optInt(NOTIFICATION_SUB_TYPE_KEY);
                    item.mRead = notificationObj.optBoolean(READ_KEY, false);

                    mNotifications.add(item);
                }
            }

        }

        /**
         * Serializable with a fixed serialVersionUID. mRead starts false and is set from the Read
         * field during parsing.
         */
        public static class Notification implements Serializable
        {
            private static final long serialVersionUID = -7782424882903803537L;
            public String mMessage;
            public boolean mRead = false;
            public long mNotificationId;
            public int mNotificationType;

        }
    }
}
