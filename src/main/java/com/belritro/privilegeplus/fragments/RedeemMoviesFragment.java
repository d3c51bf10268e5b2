/*
 * Shows a grid of titles from the first forced-content entry passed in the arguments. The user can
 * tick titles up to that entry's available credit count, then either redeem the chosen titles or
 * reject the offer over the network. mMoviesSelected is the shared state: checkbox callbacks and
 * updateList add to it, the adapter reads it to restore ticks and outline colours, and the confirm
 * button builds its popup and request from it. Results come back through receivedResponse and
 * failedWithException. A successful redeem or rejection goes home, or fetches download credit
 * first when more than one forced entry was passed.
 */
package com.belritro.privilegeplus.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritro.privilegeplus.PMMainActivity;
import com.belritro.privilegeplus.PopupInfo;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.fragments.listeners.OnDismissedListener;
import com.belritro.privilegeplus.fragments.listeners.OnPopupClickListener;
import com.belritro.privilegeplus.managers.AnalyticsManager;
import com.belritro.privilegeplus.managers.ContentLevelManager;
import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.managers.StringManager;
import com.belritro.privilegeplus.network.ImageLoader;
import com.belritro.privilegeplus.network.NetworkManager;
import com.belritro.privilegeplus.network.NetworkResponseListener;
import com.belritro.privilegeplus.network.data.BaseItem;
import com.belritro.privilegeplus.network.data.ForcedItem;
import com.belritro.privilegeplus.network.data.MovieItem;
import com.belritro.privilegeplus.network.requests.ApiRequest;
import com.belritro.privilegeplus.network.requests.GetDownloadCreditRequest;
import com.belritro.privilegeplus.network.requests.ProductRedemptionRejectionRequest;
import com.belritro.privilegeplus.network.requests.RedeemParentProductsRequest;
import com.belritro.privilegeplus.ui.UiUtils;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RedeemMoviesFragment extends PMFragment implements NetworkResponseListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Argument key that must hold an ArrayList of ForcedItem; onCreateView reads index 0 of it, so
	 * the list must not be empty.
	 */
	public static final String FORCED_CONTENT_KEY = "pm.FORCED_CONTENT";
	
	/**
	 * Chosen titles in selection order. onCheckedChanged keeps its size no greater than
	 * mAvailableCredits, and the order decides the order of titles and product links built on
	 * confirm.
	 */
	private List<BaseItem> mMoviesSelected = new ArrayList<BaseItem>();
	private RedeemMoviesAdapter mAdapter = null;
	/**
	 * Whole forced list from the arguments; after setup only its size is read, to decide what
	 * follows a successful redeem or rejection.
	 */
	private ArrayList<ForcedItem> mForcedContent;
	private ForcedItem mCurrentItem;
	private ArrayList<CheckBox> mBoxes = new ArrayList<CheckBox>();
	/**
	 * Grid column count, also used by the adapter to find the first and last rows for margins.
	 */
	private int mNumColumns = 3;
	
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem_movies, null);
        
        ((PMMainActivity)getActivity()).hideShadow();
        ((PMMainActivity)getActivity()).disableDrawer();
        ((PMMainActivity)getActivity()).hideLoadingOverlay();
        getActivity().findViewById(R.id.header_layout).setVisibility(View.VISIBLE);
        AnalyticsManager.getInstance().navForcedRedemption(getActivity());
        

		// Only the first forced entry is shown; its content is also published to
		// DataManager.sForcedContent, which receivedResponse clears on a success code.
		mForcedContent = (ArrayList<ForcedItem>) getArguments().getSerializable(FORCED_CONTENT_KEY);
		mCurrentItem = mForcedContent.get(0);
		DataManager.sForcedContent = mCurrentItem.mContent;

		// Divides the dimension by the system font scale before it is set in raw pixels, e.g. 30
		// px at fontScale 1.5 becomes 20 px.
		float fontsize = getActivity().getResources().getDimension(R.dimen.redeem_text_size) / getActivity().getResources().getConfiguration().fontScale;
		// Remaining credit is available minus selected, e.g. 3 credits with 1 title chosen shows
		// 2.
		String text = StringManager.formatString(StringManager.ID.select_your_titles, "" + (mCurrentItem.mAvailableCredits - mMoviesSelected.size()));
		TextView titles = (TextView) view.findViewById(R.id.titles_selected);
		
		titles.setText(text);
		titles.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize);

		((TextView)view.findViewById(R.id.header_text)).setText(StringManager.getString(StringManager.ID.select_your_movies));
		
		Button button = (Button)view.findViewById(R.id.redeem_button);
		button.setText(StringManager.getString(StringManager.ID.confirm));
		button.setOnClickListener(this);
		
		GridView gv = (GridView) view.findViewById(R.id.grid);
		gv.setNumColumns(mNumColumns);
    	// The adapter is kept so onResume can re-bind the cells.
    	gv.setAdapter(mAdapter = new RedeemMoviesAdapter());
    	
    	((PMMainActivity)getActivity()).disableDrawer();
    	
    	view.findViewById(R.id.info_button).setOnClickListener(this);
    	
        return view;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Re-binds every cell and refreshes the remaining count, since updateList can change
    	// mMoviesSelected from outside this fragment's own checkboxes.
    	mAdapter.notifyDataSetChanged();

		String text = StringManager.formatString(StringManager.ID.select_your_titles, "" + (mCurrentItem.mAvailableCredits - mMoviesSelected.size()));
		TextView titles = (TextView) getView().findViewById(R.id.titles_selected);
		
		titles.setText(text);
    }
    
    /**
     * Adds the item once, keyed by mMovieId; unlike onCheckedChanged, this does not check the
     * credit limit.
     */
    public void updateList(BaseItem item) {
    	if(!isSelectedMovie(item.mMovieId)) {
    		mMoviesSelected.add(item);
    	}
    }
    
    public boolean isSelectedMovie(int id) {
    	for(int i=0; i<mMoviesSelected.size(); i++) {
    		if(mMoviesSelected.get(i).mMovieId == id) return true;
    	}
    	return false;
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.movie_poster_image:
			// The tag is the grid position that the adapter sets on the poster.
			int pos = (Integer) v.getTag();
			BaseItem item = mCurrentItem.mContent.get(pos);
			
			// open the details in mode 2 when the movie is already selected or no credits are left, otherwise in mode 1
			if(isSelectedMovie(item.mMovieId) || mMoviesSelected.size() == mCurrentItem.mAvailableCredits) {
				((PMMainActivity)getActivity()).gotoDetails(item, 2);
			} else {
				((PMMainActivity)getActivity()).gotoDetails(item, 1);
			}
			break;
		case R.id.redeem_button:
			// With nothing selected, confirming means rejecting the whole offer, so the positive
			// action sends a rejection for this forced id.
			if(mMoviesSelected.size() == 0) {
				PopupInfo pInfo3 = new PopupInfo();
				pInfo3.mHeaderId = StringManager.ID.xofy_exit_partial_confirm_header;
				pInfo3.mNegativeId = StringManager.ID.cancel;
				pInfo3.mPositiveId = StringManager.ID.confirm;
				pInfo3.mBodyIds.add(StringManager.ID.xofy_exit_confirm);
				OnPopupClickListener ol3 = new OnPopupClickListener() {
					@Override
					public void onClick() {
						((PMMainActivity)getActivity()).showLoadingOverlay();
						ProductRedemptionRejectionRequest req = new ProductRedemptionRejectionRequest(getActivity(), mCurrentItem.mForcedId);
						req.mResponseListener = RedeemMoviesFragment.this;
						NetworkManager.getInstance().queueNetworkRequest(req);
					}					
				};
				((PMMainActivity)getActivity()).gotoPopup(pInfo3, false, null, null, ol3);
			} else {
				PopupInfo pInfo = new PopupInfo();
				pInfo.mHeaderId = StringManager.ID.confirm;
				pInfo.mNegativeId = StringManager.ID.cancel;
				pInfo.mPositiveId = StringManager.ID.confirm;
				
				// A partial selection swaps the header and adds a second body string, which takes
				// the remaining count as its extra part.
				if(mMoviesSelected.size() < mCurrentItem.mAvailableCredits) {
					pInfo.mHeaderId = StringManager.ID.xofy_exit_partial_confirm_header;
					pInfo.mBodyIds.add(StringManager.ID.selection_confirmation);
					pInfo.mBodyIds.add(StringManager.ID.xofy_exit_partial_confirm);
				} else {
					pInfo.mBodyIds.add(StringManager.ID.selection_confirmation);
				}
				
				// Body parts are the title text, then the remaining count only for a partial
				// selection, e.g. 1 title with 3 credits adds "2".
				if(mMoviesSelected.size() == 1) {
					pInfo.mBodyParts.add(mMoviesSelected.get(0).mTitle);
					
					if(mMoviesSelected.size() < mCurrentItem.mAvailableCredits) {
						int remaining = mCurrentItem.mAvailableCredits - mMoviesSelected.size();
						pInfo.mBodyParts.add("" + remaining);
					}
				} else {
					// Joins titles with commas and an ampersand before the last one: A, B, C gives
					// "A, B & C", and A, B gives "A & B".
					String parts = "";
					for(int i=0; i<mMoviesSelected.size(); i++) {
						
						if((mMoviesSelected.size() - 1) == i) {
							parts = parts + " & ";
						}
						
						parts = parts + mMoviesSelected.get(i).mTitle;
						
						if(i < mMoviesSelected.size() - 2) {
							parts = parts + ", ";
						}
						
					}
					pInfo.mBodyParts.add(parts);
					
					if(mMoviesSelected.size() < mCurrentItem.mAvailableCredits) {
						int remaining = mCurrentItem.mAvailableCredits - mMoviesSelected.size();
						pInfo.mBodyParts.add("" + remaining);
					}
				}

				
				OnPopupClickListener ol2 = new OnPopupClickListener() {
					public void onClick() {
						// Builds "id-maxDefinition" pairs joined by commas, e.g. ids 12 and 34
						// with definitions 2 and 1 give "12-2,34-1".
						String productLinks = "";
						for(int i=0; i<mMoviesSelected.size(); i++) {
							BaseItem mBaseItem = mMoviesSelected.get(i);
							productLinks = productLinks + mBaseItem.mMovieId + "-" + mBaseItem.mMaxDefinition;
							if(i < mMoviesSelected.size() - 1) {
								productLinks = productLinks + ",";
							}
						}
						RedeemParentProductsRequest req = new RedeemParentProductsRequest(getActivity(), productLinks, mCurrentItem.mForcedId);
						req.mResponseListener = RedeemMoviesFragment.this;
						((PMMainActivity)getActivity()).showLoadingOverlay();
						NetworkManager.getInstance().queueNetworkRequest(req);
					}
				};
				((PMMainActivity)getActivity()).gotoPopup(pInfo, false, null, null, ol2);
			}
			break;
		case R.id.info_button:
			PopupInfo pInfo = new PopupInfo();
        	pInfo.mBodyIds.add(StringManager.ID.info_button_3);
        	((PMMainActivity)getActivity()).gotoDisplayPopup(pInfo, null);
        	break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Blocks a new tick once the selection equals the credit count. setChecked(false) calls
		// this method again with isChecked false; that pass finds nothing to remove and resets the
		// outline and text, and then this pass shows the popup.
		if(isChecked && mMoviesSelected.size() == mCurrentItem.mAvailableCredits) {
			buttonView.setChecked(false);
			PopupInfo pInfo= new PopupInfo();
			pInfo.mPositiveId = StringManager.ID.ok;
			pInfo.mHeaderId = StringManager.ID.error;
			pInfo.mBodyIds.add(StringManager.ID.all_credits_used);
			pInfo.mBodyParts.add("" + mMoviesSelected.size());
			((PMMainActivity)getActivity()).gotoPopup(pInfo, false, null, null, null);
			return;
		}
		
    	// The tag is the BaseItem the adapter set on the box; the cast needs every content item to
    	// be a MovieItem.
    	MovieItem mi = (MovieItem) buttonView.getTag();
    	if(!isChecked) {
			// This is an un-select, remove it from the array
    		for(int i=0; i<mMoviesSelected.size(); i++) {
    			if(mMoviesSelected.get(i).mMovieId == mi.mMovieId) {
    				mMoviesSelected.remove(i);
    				break;
    			}
    		}
    		// The outline is found through the checkbox's grandparent, so this depends on the
    		// nesting in the item layout.
    		View mainLayout = (View)buttonView.getParent().getParent();
			(mainLayout.findViewById(R.id.poster_outline)).setBackgroundColor(getActivity().getResources().getColor(R.color.movie_item));
		} else {
			// This is a select, add it to the array
			mMoviesSelected.add(mi);
			View mainLayout = (View)buttonView.getParent().getParent();
			(mainLayout.findViewById(R.id.poster_outline)).setBackgroundColor(getActivity().getResources().getColor(R.color.gold_text));
		}

		String text = StringManager.formatString(StringManager.ID.select_your_titles, "" + (mCurrentItem.mAvailableCredits - mMoviesSelected.size()));
		TextView titles = (TextView) getView().findViewById(R.id.titles_selected);
		
		titles.setText(text);

	}
	
	/**
	 * Binds mCurrentItem.mContent to the grid. Cells are recycled, so every visible state (image,
	 * margins, tick, outline, labels) is reset on each bind.
	 */
	class RedeemMoviesAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
        	// Null content gives an empty grid rather than an error.
        	return mCurrentItem.mContent == null ? 0 : mCurrentItem.mContent.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public Object getItem(int position)
        {
            return mCurrentItem.mContent == null ? null : mCurrentItem.mContent.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
        	View layout = convertView;
        	
            // Listeners, the fixed label, checkbox tracking and the small-device size are set only
            // when a cell is first inflated.
            if (convertView == null)
            {
				layout = LayoutInflater.from(getActivity()).inflate(R.layout.item_redeem_movie_list, null);
				layout.findViewById(R.id.movie_poster_image).setOnClickListener(RedeemMoviesFragment.this);
				((TextView)layout.findViewById(R.id.redeemed_text)).setText(StringManager.getString(StringManager.ID.redeemed));
				mBoxes.add((CheckBox)layout.findViewById(R.id.check_box));
				if (UiUtils.isSmallDevice()) {
					// Resize the image on small devices only
					layout.findViewById(R.id.movie_poster_image).getLayoutParams().height = 220;
					layout.findViewById(R.id.movie_poster_image).getLayoutParams().width = 170;
				}
            }
            
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.findViewById(R.id.movie_container).getLayoutParams();
            
            if(lp==null) {
            	lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            
            // Cells in the first row get a 50 px top margin, and cells in the last row get a 50 px
            // bottom margin.
            if (position < mNumColumns) {
            	lp.topMargin = 50;
            } else {
            	lp.topMargin = 0;
            }
            
            int oddPos = 0;
            // Gives the size of the last row: 7 items in 3 columns gives oddPos 1, so only
            // position 6 gets the bottom margin; 6 items gives 3, so positions 3 to 5 get it.
            if (getCount() % mNumColumns == 0) {
            	oddPos = mNumColumns;
            } else {
            	oddPos = (getCount() % mNumColumns);
            }
            
            if (position >= getCount() - oddPos) {
            	lp.bottomMargin = 50;
            } else {
            	lp.bottomMargin = 0;
            }
            
            BaseItem baseItem = mCurrentItem.mContent.get(position);
            ImageView image = (ImageView) layout.findViewById(R.id.movie_poster_image);
            // Clears the recycled bitmap and hides the fallback title; the loader is handed both,
            // so it can show the poster or the fallback for this position.
            image.setImageBitmap(null);
            image.setTag(Integer.valueOf(position));
            TextView title = (TextView)layout.findViewById(R.id.movie_title_fallback);
            title.setVisibility(View.GONE);
            title.setText(baseItem.mTitle);
            
            ImageLoader.queueImageRequest(getActivity(), image, title, position, baseItem.mMainPackshot.mThumbnailUrl, baseItem.mMovieId);

            ((TextView)layout.findViewById(R.id.movie_title)).setText(baseItem.mTitle);
            CheckBox box = (CheckBox)layout.findViewById(R.id.check_box);
            TextView redeemed = (TextView)layout.findViewById(R.id.redeemed_text);
            
            
            // A title already redeemed at or above its maximum definition shows the redeemed label
            // instead of a checkbox and cannot be selected.
            if(baseItem.hasBeenRedeemed() && baseItem.mMaxDefinition <= baseItem.mUserDefinition) {
            	box.setVisibility(View.INVISIBLE);
            	redeemed.setVisibility(View.VISIBLE);
            	
            	(layout.findViewById(R.id.poster_outline)).setBackgroundColor(getActivity().getResources().getColor(R.color.redeemed));
            } else {
            	if(!baseItem.hasBeenRedeemed()) {
            		
            	}
            	box.setVisibility(View.VISIBLE);
            	redeemed.setVisibility(View.INVISIBLE);
            	
            	box.setTag(baseItem);
        		// The listener is detached while the tick is restored from mMoviesSelected, so
        		// binding does not fire onCheckedChanged and change the selection; it is
        		// reattached afterwards.
        		box.setOnCheckedChangeListener(null);
        		
            	if(isSelectedMovie(baseItem.mMovieId)) {
            		
            		box.setChecked(true);
            		(layout.findViewById(R.id.poster_outline)).setBackgroundColor(getActivity().getResources().getColor(R.color.gold_text));
            	} else {
            		box.setChecked(false);
            		(layout.findViewById(R.id.poster_outline)).setBackgroundColor(getActivity().getResources().getColor(R.color.movie_item));

            	}
            	box.setOnCheckedChangeListener(RedeemMoviesFragment.this);
            }
            
            layout.findViewById(R.id.coming_soon_image).setVisibility(baseItem.isComingSoon() ? View.VISIBLE : View.GONE);
            
            layout.setTag(Integer.valueOf(position));
            
            return layout;
        }
    }

	@Override
	public void failedWithException(ApiRequest request, Exception exception) {
		// A detached fragment has no activity to show popups on, so the callback is dropped.
		if (getActivity() == null) {
			return;
		}
		// On a lost connection, if cached content lists exist, dismissing the popup goes home;
		// otherwise dismissing it finishes the activity.
		if (exception instanceof UnknownHostException || exception instanceof SocketException) {
			List<BaseItem> items = DataManager.getCachedContentLists(getActivity());
			
			if(items.size() > 0) {
				((PMMainActivity)getActivity()).hideLoadingOverlay();
				PopupInfo pInfo = new PopupInfo();
	        	pInfo.mHeaderId = StringManager.ID.general_network_error;
	        	pInfo.mBodyIds.add(StringManager.ID.check_connection);
	        	pInfo.mPositiveId = StringManager.ID.ok;
	        	OnDismissedListener dismiss = new OnDismissedListener() {
					@Override
					public void onDismissed() {
						((PMMainActivity)getActivity()).gotoHome();
					}
				};
				OnPopupClickListener onClick = null;
				((PMMainActivity)getActivity()).gotoPopup(pInfo, false, dismiss, null, onClick);
			} else {
				PopupInfo pInfo = new PopupInfo();
	        	pInfo.mHeaderId = StringManager.ID.general_network_error;
	        	pInfo.mBodyIds.add(StringManager.ID.check_connection);
	        	pInfo.mPositiveId = StringManager.ID.ok;
	        	OnDismissedListener dismiss = new OnDismissedListener() {
					@Override
					public void onDismissed() {
						if (getActivity() == null) {
							return;
						}
						((PMMainActivity)getActivity()).hideLoadingOverlay();
						getActivity().finish();
					}
				};
				OnPopupClickListener onClick = null;
				((PMMainActivity)getActivity()).gotoPopup(pInfo, false, dismiss, null, onClick);
			}
		} else {
			((PMMainActivity)getActivity()).handleNetworkExceptionFailure(exception);
		}
	}

	@Override
	public void receivedResponse(ApiRequest request, ApiRequest.ApiResponse response) {
		if (getActivity() == null) {
			return;
		}
    	// Response codes 10000 to 19999 count as success; anything else goes to the activity's
    	// generic handler.
    	if (10000 <= response.mResponseCode && response.mResponseCode <= 19999) {
    		DataManager.sForcedContent = null;
			// A rejection is matched by request type and a redeem by response type; either one
			// completes this forced entry.
			if (response instanceof RedeemParentProductsRequest.Response || request instanceof ProductRedemptionRejectionRequest) {
				// With more forced entries left, credit is fetched first, and its response opens
				// the user-level screen with the returned forced content.
				if (mForcedContent.size() > 1) {
					GetDownloadCreditRequest req = new GetDownloadCreditRequest(getActivity());
					req.mResponseListener = this;
					NetworkManager.getInstance().queueNetworkRequest(req);
				} else {
					((PMMainActivity)getActivity()).gotoHome();
				}
			} else if (response instanceof GetDownloadCreditRequest.Response) {
				((PMMainActivity)getActivity()).hideLoadingOverlay();
				((PMMainActivity)getActivity()).gotoUserLevel(null, ContentLevelManager.getUserLevel(), 0, false, ((GetDownloadCreditRequest.Response)response).mForcedContent, true);
			}
    	} else {
        	((PMMainActivity)getActivity()).handleNetworkApiResponse(request, response);
        }
	}
}
