/*
 * Builds REST API requests whose host, path, verb and signing come from a named route in the start
 * info, and can sign them with an OAuth 1.0 HMAC-SHA1 Authorization header. BaseRequestBuilder's
 * constructor either takes the configured base URL or runs prepare for a route, which fills in the
 * endpoint and seeds the OAuth parameters. Each addParam call also records an encoded name=value
 * pair, and getRequest sorts those pairs into the signature base string before the library builds
 * the request. Subclasses fix the route and add endpoint parameters; those with an ":id" in the
 * path call prepare themselves after storing the id.
 */
package com.talbetec.android.core;

import android.text.TextUtils;

import com.talbetec.android.core.model.OAuthToken;
import com.talbetec.android.core.model.StartInfo;
import com.talbetec.android.core.util.SnappyUtils;
import com.ellaza.asyncrequest.requests.http.HttpApacheClientRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequest;
import com.ellaza.asyncrequest.requests.http.HttpRequestFactory;
import com.ellaza.asyncrequest.requests.rest.RestApiRequest;
import com.ellaza.asyncrequest.util.UrlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

class SnappyRequest extends RestApiRequest {

	/**
	 * Every builder passes this one factory to the library builder, so all requests use the
	 * Apache-client HTTP implementation.
	 */
	private final static HttpRequestFactory HTTP_REQUEST_FACTORY = HttpApacheClientRequest.REQUEST_FACTORY;

	public SnappyRequest() {
	}

	public SnappyRequest(HttpRequest httpRequest) {
		super(httpRequest);
	}

	public static class BaseRequestBuilder extends RestApiRequest.Builder {

		/**
		 * Holds "name=value" strings used only to build the signature base string; the library
		 * keeps its own copy of each parameter.
		 */
		protected ArrayList<String> mParams = new ArrayList<String>();
		protected String mAppVer;
		protected OAuthToken mOAuthConsumerToken;
		protected OAuthToken mOAuthAccessToken;
		/**
		 * Seconds since the epoch, set only when the route is signed.
		 */
		protected long mTimestamp;
		protected String mNonce;
		protected boolean mSigned;
		protected boolean mSecure;
		protected String mTimeZone;
		protected String mHost;
		protected String mAction;
		protected String mMethod;
		protected String mFormat;

		/**
		 * Running prepare here means it runs before any subclass field is assigned. Subclasses
		 * whose setAction needs an id therefore pass no route and call prepare after storing the
		 * id.
		 */
		public BaseRequestBuilder(SnappyContext stvContext, String routeName) {
			super(HTTP_REQUEST_FACTORY);

			addHeader("Accept", "*/*");

			Properties props = stvContext.getConfig();
			mAppVer = props.getProperty(SnappyConfigKeys.APP_VER);
			if (routeName == null) {
				setBaseUrl(props.getProperty(SnappyConfigKeys.BASE_API_URL));
			} else {
				prepare(stvContext, props, routeName);
			}
		}
		
		public BaseRequestBuilder(SnappyContext stvContext) {
			this(stvContext, null);
		}

		/**
		 * Missing route keys become null strings or false flags. An absent route name makes
		 * getJSONObject throw a JSONException, which is rethrown unchecked, so building fails at
		 * once.
		 */
		protected void prepare(SnappyContext stvContext, Properties props,
				String routeName) {
			try {
				StartInfo startInfo = stvContext.getStartInfo();
				JSONObject routeInfo = startInfo.getRoutesInto().getJSONObject(
						routeName);
				mHost = routeInfo.has("host")?routeInfo.getString("host"):null;
				mAction = routeInfo.has("route")?routeInfo.getString("route"):null;
				mMethod = routeInfo.has("verb")?routeInfo.getString("verb"):null;
				mFormat = routeInfo.has("format")?routeInfo.getString("format"):null;
				mSigned = routeInfo.has("is_signed")?routeInfo.getBoolean("is_signed"):false;
				mSecure = routeInfo.has("is_secure")?routeInfo.getBoolean("is_secure"):false;
			} catch (JSONException e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}

			// A route host overrides the configured base URL; mSecure is already set at this
			// point, so setBaseUrl can switch the scheme to https.
			if (!TextUtils.isEmpty(mHost)) {
				setBaseUrl(mHost);
			} else {
				setBaseUrl(props.getProperty(SnappyConfigKeys.BASE_API_URL));
			}

			if (!TextUtils.isEmpty(mAction)) {
				setAction(mAction);
			}

			if (!TextUtils.isEmpty(mMethod)) {
				setHttpMethod(mMethod);
			}

			// The OAuth parameters join mParams here, before any endpoint parameter, and are later
			// sorted together with them. They are added raw, while addParam encodes names and
			// values.
			if (mSigned) {
				String consumerKey = props.getProperty(SnappyConfigKeys.API_CONSUMER_KEY);
				String consumerSecret = props.getProperty(SnappyConfigKeys.API_CONSUMER_SECRET);
				
				// Integer division drops the milliseconds; 1500000000123 ms becomes 1500000000.
				mTimestamp = new Date().getTime() / 1000;
				mTimeZone = SnappyUtils.getTimeZone();
				mNonce = UUID.randomUUID().toString().toUpperCase(Locale.US);

				mOAuthConsumerToken = new OAuthToken();
				mOAuthConsumerToken.setKey(consumerKey);
				mOAuthConsumerToken.setSecret(consumerSecret);

				// A missing access token becomes an empty token, so the key and pin checks below
				// run on an object instead of on null.
				mOAuthAccessToken = stvContext.getAccessToken();
				if (mOAuthAccessToken == null)
					mOAuthAccessToken = new OAuthToken();

				mParams.add(String.format("%s=%s", "oauth_consumer_key",
						mOAuthConsumerToken.getKey()));
				mParams.add(String.format("%s=%s", "oauth_signature_method",
						"HMAC-SHA1"));
				mParams.add(String.format("%s=%d", "oauth_timestamp",
						mTimestamp));
				mParams.add(String.format("%s=%s", "oauth_nonce", mNonce));
				mParams.add(String.format("%s=%s", "oauth_version",
						"1.0"));

				// oauth_token and oauth_verifier join the signed set only when the access token
				// carries a key or a pin.
				if (!TextUtils.isEmpty(mOAuthAccessToken.getKey())) {
					mParams.add(String.format("%s=%s", "oauth_token",
							mOAuthAccessToken.getKey()));
				}
				if (!TextUtils.isEmpty(mOAuthAccessToken.getPin())) {
					mParams.add(String.format("%s=%s", "oauth_verifier",
							mOAuthAccessToken.getPin()));
				}
			}
		}

		@Override
		public BaseRequestBuilder setBaseUrl(String baseUrl) {
			// mSecure is set only by prepare, so calls made before prepare use the URL as given. A
			// secure route turns an http scheme into https and leaves the rest of the URL alone.
			return (BaseRequestBuilder) (mSecure ? super.setBaseUrl(baseUrl
					.replaceFirst("^http:", "https:")) : super.setBaseUrl(baseUrl));
		}

		@Override
		public RestApiRequest.AbstractBuilder setHttpMethod(String method) {
			mMethod = method;
			return super.setHttpMethod(method);
		}

		@Override
		public RestApiRequest.AbstractBuilder addParam(String name, String value) {
			mParams.add(String.format("%s=%s", UrlUtils.encode(name),
					UrlUtils.encode(value)));
			return super.addParam(name, value);
		}

		@Override
		public SnappyRequest getRequest() {
			if (mSigned) {
				// The URL is taken before time_zone, app_version and ns_country_code are added by
				// the three calls below.
				String url = getRequestUrl().toString();
				addParam("time_zone", mTimeZone);
				addParam("app_version", mAppVer);
				String ncc = Locale.getDefault().getCountry();
				addParam("ns_country_code", ncc);
				// Sorting whole "name=value" strings orders pairs by name first, so
				// "app_version=..." comes before "oauth_consumer_key=...". Equal names are then
				// ordered by value.
				Collections.sort(mParams);
				StringBuilder paramsSB = new StringBuilder();
				for (int i = 0; i < mParams.size(); ++i) {
					if (i > 0)
						paramsSB.append('&');
					paramsSB.append(mParams.get(i));
				}

				String accessToken = TextUtils.isEmpty(mOAuthAccessToken
						.getKey()) ? "" : String.format("oauth_token=\"%s\", ",
						mOAuthAccessToken.getKey());
				// The HMAC key is the encoded consumer secret and access secret joined by '&'; with no
				// access token yet the second part is empty.
				String key = String.format("%s&%s", UrlUtils.encode(mOAuthConsumerToken.getSecret()),
						UrlUtils.encode(mOAuthAccessToken.getSecret()));
				// Signature base string: verb, encoded URL and encoded joined parameters, each
				// separated by '&'.
				String baseString = String.format("%s&%s&%s", getHttpRequest().getMethod(), UrlUtils.encode(url),
						UrlUtils.encode(paramsSB.toString()));
				String sign = SnappyUtils.sha1(baseString, key);
				// The header repeats the consumer key, optional token, method, timestamp, nonce
				// and version, and carries the signature after encoding it.
				String header = String
						.format("OAuth realm=\"\", oauth_consumer_key=\"%s\", %soauth_signature_method=\"%s\", oauth_signature=\"%s\", oauth_timestamp=\"%s\", oauth_nonce=\"%s\", oauth_version=\"1.0\"",
								mOAuthConsumerToken.getKey(), accessToken,
								"HMAC-SHA1", UrlUtils.encode(sign),
								Long.toString(mTimestamp), mNonce);
				// The verifier goes into the header only when it was also included in the signed
				// parameters.
				if (!TextUtils.isEmpty(mOAuthAccessToken.getPin())) {
					header = String.format("%s, oauth_verifier=\"%s\"", header,
								mOAuthAccessToken.getPin());
				}
				addHeader("Authorization", header);
			}
			
			// POST and PUT bodies are sent form-encoded; other verbs get no Content-Type header.
			if (HttpRequest.METHOD_POST.equals(mMethod) || HttpRequest.METHOD_PUT.equals(mMethod)) {
				addHeader("Content-Type", "application/x-www-form-urlencoded");
			}

			// The cast works because newRestApiRequest makes the library build a SnappyRequest.
			return (SnappyRequest) super.getRequest();
		}

		@Override
		public RestApiRequest newRestApiRequest(HttpRequest httpRequest) {
			return new SnappyRequest(httpRequest);
		}

	}

	public final static class StartRequestBuilder extends BaseRequestBuilder {

		public StartRequestBuilder(SnappyContext stvContext) {
			super(stvContext);
			// No route name here, so prepare never runs and mSigned stays false: this request is
			// unsigned.
			setAction("api/system/start.json");
			// "since" is the current time formatted with SnappyUtils.DATE_FORMAT.
			String since = SnappyUtils.DATE_FORMAT.format(new Date());
			addParam("since", since);
		}
	}

	public final static class SignInRequestBuilder extends BaseRequestBuilder {
		public static final String PARAM_USERNAME = "x_auth_username";
		public static final String PARAM_PASSWORD = "x_auth_password";

		public SignInRequestBuilder(SnappyContext stvContext) {
			// This builder and the create-user and schedule builders below pass the route to the
			// base constructor, since they need no field before prepare runs.
			super(stvContext, "access_token");
			addParam("x_auth_mode", "client_auth");
		}
	}

	public final static class CreateUserRequestBuilder extends BaseRequestBuilder {

		public CreateUserRequestBuilder(SnappyContext stvContext) {
			super(stvContext, "create_guest_user");
			Properties props = stvContext.getConfig();
			addParam("application_name", props.getProperty(SnappyConfigKeys.APP_NAME));
		}

		public CreateUserRequestBuilder setUsername(String username) {
			addParam(SnappyConfigKeys.USERNAME, username);
			return this;
		}
	}

	public final static class UpdateUserRequestBuilder extends BaseRequestBuilder {

		private long mUId;

		/**
		 * mUId is stored before prepare runs, because prepare calls setAction and this override
		 * substitutes the id.
		 */
		public UpdateUserRequestBuilder(SnappyContext stvContext, long uId) {
			super(stvContext);
			mUId = uId;
			Properties props = stvContext.getConfig();
			prepare(stvContext, props, "update_guest_user");
			addParam("application_name", props.getProperty(SnappyConfigKeys.APP_NAME));
		}

		public UpdateUserRequestBuilder setUsername(String username) {
			addParam(SnappyConfigKeys.USERNAME, username);
			return this;
		}

		@Override
		public UpdateUserRequestBuilder setAction(String action) {
			// Replaces every ":id" in the route path with the id, e.g. "users/:id" with id 7
			// becomes "users/7".
			return (UpdateUserRequestBuilder) super.setAction(action.replace(
					":id", Long.toString(mUId)));
		}
	}

	public final static class ScheduleRequestBuilder extends BaseRequestBuilder {

		public ScheduleRequestBuilder(SnappyContext stvContext) {
			super(stvContext, "schedule");
			
			Properties props = stvContext.getConfig();
			String timeZone = SnappyUtils.getTimeZone();
			String ncc = Locale.getDefault().getCountry();
			String callSign = props.getProperty(SnappyConfigKeys.CALL_SIGN);
			// These three values are also added in getRequest when the route is signed.
			addParam("time_zone", timeZone);
			addParam("app_version", mAppVer);
			addParam("ns_country_code", ncc);
			addParam("call_sign", callSign);
		}
	}

	public final static class ImageParamsRequestBuilder extends BaseRequestBuilder {

		private long mEventId;

		/**
		 * Same order as the update-user builder: store the event id, then call prepare so
		 * setAction can substitute it.
		 */
		public ImageParamsRequestBuilder(SnappyContext stvContext, long eventId) {
			super(stvContext);
			mEventId = eventId;
			Properties props = stvContext.getConfig();
			prepare(stvContext, props, "event_image_params");
		}

		@Override
		public ImageParamsRequestBuilder setAction(String action) {
			return (ImageParamsRequestBuilder) super.setAction(action.replace(
					":id", Long.toString(mEventId)));
		}
	}

	public final static class CWEpisodesRequestBuilder extends BaseRequestBuilder {

		public CWEpisodesRequestBuilder(SnappyContext stvContext) {
			super(stvContext);
			Properties props = stvContext.getConfig();
			// Prepare runs after the base constructor has already set the configured base URL, so
			// a route host replaces it.
			prepare(stvContext, props, "gallery_events");
			addParam("featured", "1");
		}

		public CWEpisodesRequestBuilder setCallSign(String callSign) {
			addParam("call_sign", callSign);
			return this;
		}

		public CWEpisodesRequestBuilder setShowId(String showId) {
			addParam(SnappyConfigKeys.SHOW_ID, showId);
			return this;
		}
	}

	public final static class CWSnapsRequestBuilder extends BaseRequestBuilder {

		private long mEventId;

		/**
		 * Event id first, then prepare, so the overridden setAction puts the id into the path.
		 */
		public CWSnapsRequestBuilder(SnappyContext stvContext, long eventId) {
			super(stvContext);
			mEventId = eventId;
			Properties props = stvContext.getConfig();
			prepare(stvContext, props, "snaps_for_event");
			addParam("image_snaps", "1");
			addParam("featured", "1");
		}

		@Override
		public CWSnapsRequestBuilder setAction(String action) {
			return (CWSnapsRequestBuilder) super.setAction(action.replace(":id",
					Long.toString(mEventId)));
		}
	}

	public final static class MySnapsRequestBuilder extends BaseRequestBuilder {

		private long mUserId;

		/**
		 * The user id is stored before prepare for the same path substitution.
		 */
		public MySnapsRequestBuilder(SnappyContext stvContext, long userId) {
			super(stvContext);
			mUserId = userId;
			Properties props = stvContext.getConfig();
			prepare(stvContext, props, "snaps_for_guest_user");
			addParam("image_snaps", "1");
		}

		@Override
		public MySnapsRequestBuilder setAction(String action) {
			return (MySnapsRequestBuilder) super.setAction(action.replace(":id",
					Long.toString(mUserId)));
		}

		public MySnapsRequestBuilder setShowId(String showId) {
			addParam(SnappyConfigKeys.SHOW_ID, showId);
			return this;
		}
	}

	public final static class DeleteSnapRequestBuilder extends BaseRequestBuilder {

		private long mSnapId;

		/**
		 * The snap id is stored before prepare so the delete path gets it in place of ":id".
		 */
		public DeleteSnapRequestBuilder(SnappyContext stvContext, long snapId) {
			super(stvContext);
			mSnapId = snapId;
			Properties props = stvContext.getConfig();
			prepare(stvContext, props, "destroy_snap");
		}

		@Override
		public DeleteSnapRequestBuilder setAction(String action) {
			return (DeleteSnapRequestBuilder) super.setAction(action.replace(
					":id", Long.toString(mSnapId)));
		}

	}

	public final static class CreateSnapRequestBuilder extends BaseRequestBuilder {

		public CreateSnapRequestBuilder(SnappyContext stvContext) {
			super(stvContext);
			Properties props = stvContext.getConfig();
			prepare(stvContext, props, "create_image_snap");
			// The content parameter is always sent, even though it is empty, and snaptime is the
			// build time formatted with SnappyUtils.DATE_FORMAT.
			addParam("content", "");
			addParam("snaptime", SnappyUtils.DATE_FORMAT.format(new Date()));
		}

		public CreateSnapRequestBuilder setEventId(long eventId) {
			addParam("event_id", Long.toString(eventId));
			return this;
		}

		public CreateSnapRequestBuilder setUserId(long userId) {
			addParam("guest_user_id", Long.toString(userId));
			return this;
		}

		public CreateSnapRequestBuilder setTopText(String topText) {
			// Spaces and double quotes are replaced before the value reaches addParam, e.g. 'a
			// "b"' becomes 'a%20%22b%22'.
			addParam("top_text", topText.replace(" ", "%20").replace("\"",
					"%22"));
			return this;
		}

		public CreateSnapRequestBuilder setBottomText(String bottomText) {
			addParam("text",
					bottomText.replace(" ", "%20").replace("\"", "%22"));
			return this;
		}

		public CreateSnapRequestBuilder setTextProfile(String textProfile) {
			addParam("text_profile", textProfile);
			return this;
		}

		public CreateSnapRequestBuilder setThumbpoint(String thumbpoint) {
			addParam("thumbpoint", thumbpoint);
			return this;
		}

		public CreateSnapRequestBuilder setInpoint(String inpoint) {
			addParam("inpoint", inpoint);
			return this;
		}

		public CreateSnapRequestBuilder setOutpoint(String outpoint) {
			addParam("outpoint", outpoint);
			return this;
		}

		public CreateSnapRequestBuilder setSequence(long sequence) {
			addParam("sequence", Long.toString(sequence));
			return this;
		}
	}

	public final static class ShareActivityRequestBuilder extends BaseRequestBuilder {

		private long mSnapId;

		/**
		 * The snap id is stored before prepare so "snap_shared" gets the id in its path.
		 */
		public ShareActivityRequestBuilder(SnappyContext stvContext, long snapId) {
			super(stvContext);
			mSnapId = snapId;
			Properties props = stvContext.getConfig();
			prepare(stvContext, props, "snap_shared");
		}

		public ShareActivityRequestBuilder setUserId(long userId) {
			addParam("guest_user_id", Long.toString(userId));
			return this;
		}

		public ShareActivityRequestBuilder setActivityType(String activityType) {
			addParam("activity_type", activityType);
			return this;
		}

		public ShareActivityRequestBuilder setCompleted(boolean completed) {
			// The flag is sent as "1" or "0".
			addParam("completed", completed ? "1" : "0");
			return this;
		}

		@Override
		public ShareActivityRequestBuilder setAction(String action) {
			return (ShareActivityRequestBuilder) super.setAction(action.replace(
					":id", Long.toString(mSnapId)));
		}
	}
}
