/*
 * Reports why a download could not start: a failed request or preparation, or a missing manifest.
 */
package com.belritro.privilegeplus.download;

import com.belritro.privilegeplus.network.requests.ApiRequest;

public interface OnDownloadError
{
    void networkError(ApiRequest req, Exception iException);
    void dataMissing();


}
