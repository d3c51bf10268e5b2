/*
 * Callback that hands over loaded product details and an int position.
 */
package com.belritro.privilegeplus.fragments.listeners;

import com.belritro.privilegeplus.ProductDetails;

public interface DownloadInfoListener
{
	void onSuccess(ProductDetails details, int position);
}
