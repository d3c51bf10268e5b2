/*
 * Callback for API calls, handed a request with either its response or the exception it failed
 * with.
 */
package com.belritro.privilegeplus.network;

import com.belritro.privilegeplus.network.requests.ApiRequest;

public interface NetworkResponseListener
{
    void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response);

    void failedWithException(ApiRequest request, Exception e);
}
