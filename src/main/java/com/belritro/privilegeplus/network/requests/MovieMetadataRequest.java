/*
 * Requests a product's metadata by parent product id and turns the JSON reply into a serializable
 * Response of plain fields and lists. getResponse creates the Response and copies the movie id
 * into it, because parseResponse reads no id from the JSON. parseResponse reads scalar values from
 * the Metadata object, fills the packshot, trailer, cast, crew and episode lists from optional
 * arrays, and finally records mRetrievedAt. Each URL carries the current time, so URLs built in
 * different milliseconds differ.
 */
package com.belritro.privilegeplus.network.requests;

import android.content.Context;

import com.belritro.privilegeplus.managers.DataManager;
import com.belritro.privilegeplus.network.ServiceConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieMetadataRequest extends ApiRequest
{
	/**
	 * imageWidth is fixed at 300. parentProductId uses %d and every other slot uses %s, so the
	 * argument order below must match exactly.
	 */
	private static final String REQUEST_STRING = "GetProductMetadata?apiKey=%s&parentProductId=%d&appLanguage=%s&timestamp=%s&deviceModel=%s&softwareVersion=%s&imageWidth=300";

	public int mMovieId;

	private String mAppLang;

	public MovieMetadataRequest(final Context context, final int movieId, final String appLang)
	{
		super(context);

		mMovieId = movieId;

		mAppLang = appLang;
	}

	@Override
	public int getRequestType()
	{
		// The ordinal of REQUEST_MOVIE_METADATA identifies this request, so reordering the enum
		// changes the value.
		return ServiceConstants.ApiRequestCode.REQUEST_MOVIE_METADATA.ordinal();
	}

	@Override
	public ApiResponse getResponse()
	{
		// This copy is the only link between the parsed Response and its movie, since
		// parseResponse never sets mMovieId.
		Response response = new Response();
		response.mMovieId = mMovieId;
		return response;
	}

	@Override
	public String generateHttpRequestUrl(final String nonce)
	{
		// Milliseconds since the epoch, printed by %s as plain decimal digits.
		long timeStamp = System.currentTimeMillis();
		// Locale.ENGLISH keeps the %d output in ASCII digits on any device locale. For example,
		// movie 4521 yields parentProductId=4521.
		return "https://api.catalog.example/CatalogService.svc/" + String.format(Locale.ENGLISH, REQUEST_STRING, DataManager.getApiKey(mContext),
				mMovieId, mAppLang, timeStamp, DataManager.getDeviceModel(), android.os.Build.VERSION.RELEASE);
	}

	/**
	 * Holds one title's details. It is Serializable with a fixed serialVersionUID so that stored
	 * instances can be read back while the field layout stays compatible.
	 */
	public static class Response extends ApiResponse implements Serializable
	{
		private static final String METADATA_KEY = "Metadata";

		private static final String MOVIE_COPYRIGHT_KEY = "Copyright";
		private static final String MOVIE_NAME_KEY = "Title";
		private static final String MOVIE_DURATION_KEY = "Duration";
		private static final String MOVIE_LONG_SYNOPSIS_KEY = "LongSynopsis";
		private static final String MOVIE_PACKSHOTS_KEY = "Packshots";
		private static final String MOVIE_PACKSHOT_URL_KEY = "ThumbnailUrl";
		private static final String MOVIE_PACKSHOT_WIDTH_KEY = "Width";
		private static final String MOVIE_PACKSHOT_HEIGHT_KEY = "Height";
		private static final String MOVIE_YEAR_KEY = "Year";
		private static final String MOVIDE_DEFAULT_LANGUAGE_USED_KEY = "DefaultLanguageUsed";
		private static final String MOVIE_TRAILERS_KEY = "Trailers";
		private static final String MOVIE_TRAILER_URL_KEY = "TrailerUrl";
		private static final String MOVIE_RATING_KEY = "Rating";

		private static final String MOVIE_CASTS_KEY = "CastMembers";
		private static final String MOVIE_CAST_NAME_KEY = "Name";

		private static final String MOVIE_CREWS_KEY = "CrewMembers";
		private static final String MOVIE_CREW_NAME_KEY = "Name";
		private static final String MOVIE_CREW_ROLE_KEY = "Role";
		private static final String EPISODE_KEY = "Episodes";
		private static final String SERIES_SEASON_KEY = "Season";
		private static final String EPISODE_TITLE_KEY = "Title";
		private static final String EPISODE_DURATION_KEY = "Duration";
		private static final String EPISODE_EPISODE_KEY = "Episode";
		private static final String EPISODE_LONG_SYNOPSIS_KEY = "LongSynopsis";

		/**
		 * Changing this value makes previously serialized Response objects fail to deserialize
		 * with InvalidClassException.
		 */
		private static final long   serialVersionUID = -60272590223558402L;

		public int                  mMovieId;

		public int                  mYear;
		public String               mDuration;
		public String               mLongSynopsis;
		public String               mShortSynopsis;
		public String               mCopyRight;
		/**
		 * Each list starts empty in a new Response. parseResponse appends to the lists without
		 * clearing them.
		 */
		public List<PackShot>       mPackShots = new ArrayList<>();
		public String               mMovieName;
		public String               mRating;
		public List<Trailer>        mTrailers = new ArrayList<>();
		public List<CastMember>     mCastMembers = new ArrayList<>();
		public List<CrewMember>     mCrewMembers = new ArrayList<>();
		public List<Episode>        mEpisodes = new ArrayList<>();
		public int                  mSeason;
		/**
		 * The wall-clock time in milliseconds at which parseResponse finished filling the lists.
		 */
		public long                 mRetrievedAt;

		public String               mLastUpdated;

		public boolean              mDefaultLanguageUsed;

		@Override
		protected String parseResponse(final JSONObject jsonObject) throws JSONException
		{
			// Precondition: Metadata must be present as a JSON object. optJSONObject returns null
			// otherwise, and the next line dereferences the result.
			final JSONObject metadata = jsonObject.optJSONObject(METADATA_KEY);

			// optString without a fallback gives an empty string for a missing key, so these text
			// fields are not null after parsing.
			mCopyRight = metadata.optString(MOVIE_COPYRIGHT_KEY);
			mDefaultLanguageUsed = metadata.optBoolean(MOVIDE_DEFAULT_LANGUAGE_USED_KEY, false);
			mDuration = metadata.optString(MOVIE_DURATION_KEY);
			mLongSynopsis = metadata.optString(MOVIE_LONG_SYNOPSIS_KEY);
			mRating = metadata.optString(MOVIE_RATING_KEY);
			mMovieName = metadata.optString(MOVIE_NAME_KEY);
			// Year and Season both become 0 when absent.
			mYear = metadata.optInt(MOVIE_YEAR_KEY);
			mSeason = metadata.optInt(SERIES_SEASON_KEY, 0);



			// Packshots
			final JSONArray packShots = metadata.optJSONArray(MOVIE_PACKSHOTS_KEY);

			// Each array is optional, and a missing key leaves its list empty. Every element must
			// be a JSON object, or getJSONObject throws JSONException and the rest of the parse is
			// abandoned.
			if (packShots != null)
			{
				final int count = packShots.length();

				for (int i = 0; i < count; i++)
				{
					final JSONObject obj = packShots.getJSONObject(i);

					final PackShot packShot = new PackShot();
					packShot.mPackShotUrl = obj.optString(MOVIE_PACKSHOT_URL_KEY);
					// Width and height become 0 when the reply omits them. They are whatever the
					// reply reports, not necessarily the 300 requested in the URL.
					packShot.mWidth = obj.optInt(MOVIE_PACKSHOT_WIDTH_KEY);
					packShot.mHeight = obj.optInt(MOVIE_PACKSHOT_HEIGHT_KEY);

					mPackShots.add(packShot);
				}
			}

			// Trailers
			final JSONArray trailers = metadata.optJSONArray(MOVIE_TRAILERS_KEY);

			if (trailers != null)
			{
				final int count = trailers.length();

				for (int i = 0; i < count; i++)
				{
					final JSONObject obj = trailers.getJSONObject(i);

					final Trailer trailer = new Trailer();
					trailer.mTrailerUrl = obj.optString(MOVIE_TRAILER_URL_KEY);

					mTrailers.add(trailer);
				}
			}

			// Cast Members
			final JSONArray castMembers = metadata.optJSONArray(MOVIE_CASTS_KEY);

			if (castMembers != null)
			{
				final int count = castMembers.length();
				for (int i = 0; i < count; i++)
				{
					final JSONObject obj = castMembers.getJSONObject(i);

					final CastMember castMember = new CastMember();
					castMember.mName = obj.optString(MOVIE_CAST_NAME_KEY);

					mCastMembers.add(castMember);
				}
			}

			// Crew Members
			final JSONArray crewMembers = metadata.optJSONArray(MOVIE_CREWS_KEY);

			// Cast and crew both read the Name key. Only crew also reads Role.
			if (crewMembers != null)
			{
				final int count = crewMembers.length();

				for (int i = 0; i < count; i++)
				{
					final JSONObject obj = crewMembers.getJSONObject(i);

					final CrewMember crewMember = new CrewMember();
					crewMember.mName = obj.optString(MOVIE_CREW_NAME_KEY);
					crewMember.mRole = obj.optString(MOVIE_CREW_ROLE_KEY);

					mCrewMembers.add(crewMember);
				}
			}

			final JSONArray episodes = metadata.optJSONArray(EPISODE_KEY);

			if (episodes != null)
			{
				final int count = episodes.length();

				for (int i = 0; i < count; i++)
				{
					final JSONObject obj = episodes.getJSONObject(i);

					final Episode episode = new Episode();
					episode.mDuration = obj.optString(EPISODE_DURATION_KEY);

					episode.mLongSynopsis = obj.optString(EPISODE_LONG_SYNOPSIS_KEY);
					episode.mTitle = obj.optString(EPISODE_TITLE_KEY);
					// The episode number becomes 0 when absent, so order in mEpisodes follows the
					// JSON array rather than this number.
					episode.mEpisodeNumber = obj.optInt(EPISODE_EPISODE_KEY);

					mEpisodes.add(episode);
				}
			}

			// Set only after every array has parsed, so a throw earlier leaves it unset.
			mRetrievedAt = System.currentTimeMillis();

			// Returns null where LoginRequest.Response returns the reply's Nonce value.
			return null;
		}

		public static class Genre implements Serializable
		{

			private static final long serialVersionUID = 659764775350976522L;
			public String mName;
		}

		/**
		 * One entry of the CastMembers array, holding only the name.
		 */
		public static class CastMember implements Serializable
		{

			private static final long serialVersionUID = 3488026121751956337L;
			public String mName;
		}

		/**
		 * One entry of the Episodes array. Its fields are filled from Episode, Title, LongSynopsis
		 * and Duration.
		 */
		public static class Episode implements Serializable
		{
			private static final long serialVersionUID = -3983846730076464981L;

			public int mEpisodeNumber;
			public String mTitle;
			public String mShortSynopsis;
			public String mLongSynopsis;
			public String mDuration;

		}
		public static class Trailer implements Serializable
		{
			private static final long serialVersionUID = 6604007560164145979L;

			public String mTrailerUrl;

		}

		/**
		 * One entry of the CrewMembers array. Name and Role default to empty strings when absent.
		 */
		public static class CrewMember implements Serializable
		{

			private static final long serialVersionUID = -6453233399175803347L;
			public String mName;
			public String mRole;
		}

		/**
		 * One entry of the Packshots array, read from ThumbnailUrl, Width and Height.
		 */
		public static class PackShot implements Serializable
		{

			private static final long serialVersionUID = 6298731687585528218L;

			public String  mPackShotUrl;
			public int     mWidth;
			public int     mHeight;
		}

		public boolean needUpdatedMetaData(Context context)
		{
			return true;
		}
	}
}
