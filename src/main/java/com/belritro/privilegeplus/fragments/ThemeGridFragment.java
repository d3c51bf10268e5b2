/*
 * Shows a theme's banner and background behind a grid of its items, using the same
 * GetThemeInfoRequest flow as ThemeFragment but with no header row. onCreate reads the theme id,
 * creates the adapter once, shows the loading overlay and queues the request. receivedResponse
 * caches the response and items, then on the UI thread queues the two image loads when a view
 * exists and hands the items to the adapter. onCreateView attaches that same adapter and re-queues
 * the images from the cached response, so the view is filled whichever of the response and view
 * creation comes first.
 */
package com.belritro.privilegeplus.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.adapters.ThemeGridAdapter;
import com.belritro.privilegeplus.managers.LocationHelper;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetThemeInfoRequest;

import java.util.ArrayList;

public class ThemeGridFragment extends PMFragment implements NetworkResponseListener, AdapterView.OnItemClickListener
{
	/**
	 * Argument key for the theme id, read with getLong in onCreate; a missing key gives 0.
	 */
	public static final String THEME_ID_KEY = "pm.THEME_ID";

	private long mThemeId;

	/**
	 * Null until a successful response; onCreateView uses it to re-queue images for a view rebuilt
	 * later.
	 */
	private GetThemeInfoRequest.Response mResponseData = null;
	private ArrayList<BaseItem> mThemeContent;
	/**
	 * Created in onCreate, before any view or response exists, so receivedResponse can always hand
	 * it the items.
	 */
	private ThemeGridAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		((PMMainActivity) getActivity()).showShadow();

		((PMMainActivity) getActivity()).showLoadingOverlay();

		mThemeId = getArguments().getLong(THEME_ID_KEY);

		if (mAdapter == null)
		{
			mAdapter = new ThemeGridAdapter();
		}

		String language = LocationHelper.getLanguageForLocale(getActivity());

		GetThemeInfoRequest request = new GetThemeInfoRequest(getActivity(), mThemeId, language);
		request.mResponseListener = this;

		// The response is delivered asynchronously to this fragment's listener methods.
		NetworkManager.getInstance().queueNetworkRequest(request);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_theme_grid, null);
		GridView content = ((GridView) rootView.findViewById(R.id.theme_grid));

		content.setAdapter(mAdapter);
		content.setOnItemClickListener(this);

		// Only the images depend on the response here; the grid contents come from the shared
		// adapter.
		if (mResponseData != null)
		{
			ImageView img = ((ImageView) rootView.findViewById(R.id.theme_image));
			img.setTag(0);
			ImageLoader.queueImageRequest(getActivity(), img, null, 0, mResponseData.mThemeBannerUrl, mThemeId);

			img = ((ImageView) rootView.findViewById(R.id.background_image));
			img.setTag(0);
			ImageLoader.queueImageRequest(getActivity(), img, null, 0, mResponseData.mThemeBackgroundUrl, mThemeId);
		}

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (mThemeContent == null)
		{
			return;
		}

		// With no header, grid position and list index match; for example, position 0 reads index
		// 0.
		BaseItem item = mThemeContent.get(position);

		// Redeemed items open details in mode 0; unredeemed ones use mode 4 when no downloads are
		// available and mode 3 otherwise.
		if (item.mRedeemed)
		{
			((PMMainActivity) getActivity()).gotoDetails(item, 0);
		}
		else if (((PMMainActivity) getActivity()).getAvailableDownloads() == 0)
		{
			((PMMainActivity) getActivity()).gotoDetails(item, 4);
		}
		else
		{
			((PMMainActivity) getActivity()).gotoDetails(item, 3);
		}
	}

	@Override
	public void failedWithException(ApiRequest request, Exception e)
	{
		// Skips handling when the fragment is no longer attached to an activity.
		if (getActivity() == null)
		{
			return;
		}

		((PMMainActivity) getActivity()).hideLoadingOverlay();

		((PMMainActivity) getActivity()).handleNetworkExceptionFailure(e);
	}

	@Override
	public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response)
	{
		if (getActivity() == null)
		{
			return;
		}

		// Codes 10000 to 19999 inclusive are success; any other code hides the overlay and defers
		// to the activity's handler.
		if (10000 <= response.mResponseCode
			&& response.mResponseCode <= 19999)
		{
			// Stored before posting, so a view created before the runnable runs still gets the
			// images through onCreateView.
			mResponseData = (GetThemeInfoRequest.Response) response;

			mThemeContent = (ArrayList<BaseItem>) mResponseData.mMoviesList;

			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Activity a = getActivity();

					// Unlike the list screen, no header is needed, so only a detached fragment
					// stops the update.
					if (a == null)
					{
						return;
					}

					// The image loads need a live view; without one only the adapter is updated.
					if (getView() != null)
					{
						ImageView img = ((ImageView) getView().findViewById(R.id.theme_image));
						img.setTag(0);

						ImageLoader.queueImageRequest(a, img, null, 0, mResponseData.mThemeBannerUrl, mThemeId);

						img = ((ImageView) getView().findViewById(R.id.background_image));
						img.setTag(0);

						ImageLoader.queueImageRequest(a, img, null, 0, mResponseData.mThemeBackgroundUrl, mThemeId);
					}

					// Updating the adapter also keeps it in step with mThemeContent, which
					// onItemClick indexes.
					mAdapter.setContent(mThemeContent, a);

					((PMMainActivity) a).hideLoadingOverlay();
				}
			});
		}
		else
		{
			((PMMainActivity) getActivity()).hideLoadingOverlay();

			((PMMainActivity) getActivity()).handleNetworkApiResponse(request, response);
		}
	}
}
