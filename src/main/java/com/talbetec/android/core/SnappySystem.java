/*
 * Runs the client side of a scheduled-event service through one shared instance. It sends REST
 * requests to share a snap, create and delete captions, and list gallery episodes and snaps. Each
 * asynchronous request ends in handler chains that turn the HTTP body into JSON and then into
 * model objects for the caller's listener. prepareSnappyContext builds a context by blocking on
 * several requests in order: the start info, the schedule, then the OAuth token. The nested
 * context then uses the schedule, main-looper timers and a connectivity receiver to track which
 * event is on air and broadcasts each change.
 */
package com.talbetec.android.core;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.talbetec.android.core.model.AppConfig;
import com.talbetec.android.core.model.GalleryEpisode;
import com.talbetec.android.core.model.GallerySnap;
import com.talbetec.android.core.model.ImageParamsResult;
import com.talbetec.android.core.model.OAuthToken;
import com.talbetec.android.core.model.OperationResult;
import com.talbetec.android.core.model.ScheduleInfo;
import com.talbetec.android.core.model.SnappyCaption;
import com.talbetec.android.core.model.SnappyEvent;
import com.talbetec.android.core.model.SnappyUser;
import com.talbetec.android.core.model.StartInfo;
import com.talbetec.android.core.util.SnappyUtils;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.handlers.CompoundHandler;
import com.ellaza.asyncrequest.handlers.ListConverter;
import com.ellaza.asyncrequest.handlers.SimpleJSONObjectParser;
import com.ellaza.asyncrequest.requests.http.HttpRequest;
import com.ellaza.asyncrequest.requests.http.HttpResult;
import com.ellaza.asyncrequest.requests.rest.RestApiRequest;
import com.ellaza.asyncrequest.requests.task.TaskRequest;
import com.ellaza.asyncrequest.util.DebugUtils;
import com.testflightapp.lib.TestFlight;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton that holds request helpers and builds the nested context. It also acts as the
 * debug tag owner for every log line written by the context.
 */
public final class SnappySystem implements DebugUtils.Debuggable {
	
	/**
	 * Name of the private preferences file that holds the OAuth key, secret and pin. Only the
	 * presence of the key entry decides whether a stored token exists.
	 */
	private static final String PREFS_OAUTH_TOKEN = "com.talbetec.android.core.OAUTH_TOKEN";
	private static final String KEY_OAUTH_KEY = "OAUTH_KEY";
	private static final String KEY_OAUTH_SECRET = "OAUTH_SECRET";
	private static final String KEY_OAUTH_PIN = "OAUTH_PIN";
	
	/**
	 * Name of the preferences file that SnappyUser reads and writes. prepareSnappyContext reads it
	 * at startup and saveUser writes it after a successful save.
	 */
	private static final String PREFS_SNAPPY_USER = "com.talbetec.android.core.SNAPPY_USER";
	
	/**
	 * Shared parser that turns a response body into a JSONObject. The start, schedule and
	 * image-params responses all go through it.
	 */
	private static final SimpleJSONObjectParser JSON_PARSER = new SimpleJSONObjectParser();
	
	/**
	 * Created during class initialisation. Its constructor only reads the class name, so the
	 * handler constants declared further down can be initialised after it.
	 */
	private static final SnappySystem sInstance = new SnappySystem();
	
	private String mTag = getClass().getSimpleName();

	public static SnappySystem getInstance() {
		return sInstance;
	}
	
	/*
	 * API
	 * 
	 */
	
	public void postShareActivity(SnappyContext snappyContext, long snapId, ResponseListener<OperationResult> callback) {
		// Without a user, no request is sent and the callback is never invoked.
		SnappyUser snappyUser = snappyContext.getSnappyUser();
		if (snappyUser != null) {
			RestApiRequest request = 
				new SnappyRequest.ShareActivityRequestBuilder(snappyContext, snapId)
					.setUserId(snappyUser.getId())
					.setActivityType("Share")
					.setCompleted(true)
					.getRequest();
			// The raw body must be a JSON object. A parse failure is rethrown as a
			// ResponseException, which the listener receives as an error.
			request.executeAsync(new HttpRequest.StringResultHandler<OperationResult>(new ResultHandler<String, OperationResult>() {
				
				@Override
				public OperationResult handle(ExecutionContext context, String rawResult) throws ResponseException, RequestCanceledException {
					try {
						return new OperationResult(new JSONObject(rawResult));
					} catch (JSONException e) {
						e.printStackTrace();
						throw new ResponseException(e);
					}
				}
			}), callback);
		}
	}
	
	public void createCaption(final SnappyContext snappyContext, SnappyEvent event,
			long curTime, String topText, String bottomText, String textProfile,
			ResponseListener<SnappyCaption> callback) {
		
		// The event window runs from startTime to startTime + duration, both in milliseconds.
		final long startTime = event.getStartTime();
		final long endTime = startTime + event.getDuration();
		
		// The thumbpoint is curTime clamped into the event window. For example, a window of 10,000
		// to 70,000 with curTime 80,000 gives 70,000.
		long thumbpoint = getDate(curTime, startTime, endTime);
		// The in and out points sit one radius either side of the clamped thumbpoint and are
		// clamped again. For a thumbpoint at the window end, any positive radius gives an outpoint
		// equal to the end.
		long inpoint = getDate(thumbpoint - SnappyConsts.MARK_IN_OUT_RADIUS, startTime, endTime);
		long outpoint = getDate(thumbpoint + SnappyConsts.MARK_IN_OUT_RADIUS, startTime, endTime);
		
		// Expects the context to already hold a user, because the user id is read directly.
		RestApiRequest request = 
			new SnappyRequest.CreateSnapRequestBuilder(snappyContext)
				.setEventId(event.getId())
				.setUserId(snappyContext.getSnappyUser().getId())
				.setTopText(topText)
				.setBottomText(bottomText)
				.setTextProfile(textProfile)
				.setThumbpoint(SnappyUtils.DATE_FORMAT.format(new Date(thumbpoint)))
				.setInpoint(SnappyUtils.DATE_FORMAT.format(new Date(inpoint)))
				.setOutpoint(SnappyUtils.DATE_FORMAT.format(new Date(outpoint)))
				.getRequest();
		
		// Two stages: the body is parsed to a JSONObject, then its "snap" member becomes the
		// caption.
		request.executeAsync(new CompoundHandler<HttpResult, JSONObject>(JSON_OBJ_RESULT_HANDLER)
							.addHandler(new ResultHandler<JSONObject, SnappyCaption>() {
								
								@Override
								public SnappyCaption handle(ExecutionContext context, JSONObject rawResult) throws ResponseException, RequestCanceledException {
									try {
										return new SnappyCaption(rawResult.getJSONObject("snap"));
									} catch (JSONException e) {
										e.printStackTrace();
										throw new ResponseException(e);
									}
								}
							}), callback);
	}
	
	public void deleteCaption(final SnappyContext snappyContext, long captionId, ResponseListener<OperationResult> callback) {
		RestApiRequest request = 
			new SnappyRequest.DeleteSnapRequestBuilder(snappyContext, captionId)
				.getRequest();
		
		// The body is parsed to a JSONObject, which is wrapped in an OperationResult.
		request.executeAsync(new HttpRequest.StringResultHandler<OperationResult>(new ResultHandler<String, OperationResult>() {
			
			@Override
			public OperationResult handle(ExecutionContext context, String rawResult) throws ResponseException, RequestCanceledException {
				try {
					return new OperationResult(new JSONObject(rawResult));
				} catch (JSONException e) {
					e.printStackTrace();
					throw new ResponseException(e);
				}
			}
		}), callback);
	}
	
	public void getMyGalleryEpisodes(final SnappyContext snappyContext, ResponseListener<List<GallerySnap>> callback) {
		
		// With no user, an empty list is delivered at once on the calling thread and no request is
		// made.
		if (snappyContext.getSnappyUser() == null) {
			callback.onResponseReceive(ExecutionContext.DEFAULT,
					new Response<List<GallerySnap> >(new ArrayList<GallerySnap>(0), null));
		} else {
			long uId = snappyContext.getSnappyUser().getId();
			RestApiRequest request = 
				new SnappyRequest.MySnapsRequestBuilder(snappyContext, uId)
					.setShowId(snappyContext.getConfig().getProperty(SnappyConfigKeys.SHOW_ID))
					.getRequest();
			
			// The first stage unwraps snappy_collection.result into a list sorted by snap id. The
			// second stage converts each element through its "snap" member.
			request.executeAsync(new CompoundHandler<HttpResult, List<JSONObject>>(
										new HttpRequest.StringResultHandler<List<JSONObject>>(new ResultHandler<String, List<JSONObject>>() {
											
											@Override
											public List<JSONObject> handle(ExecutionContext context, String rawResult) throws ResponseException, RequestCanceledException {
												try {
													JSONArray arr = new JSONObject(rawResult).getJSONObject("snappy_collection").getJSONArray("result");
													ArrayList<JSONObject> result = new ArrayList<JSONObject>(arr.length());
													for (int i = 0; i < arr.length(); i++) {
														result.add(arr.getJSONObject(i));
													}
													// Sorts ascending by snap id. For example, ids 7, 3,
													// 5 come out as 3, 5, 7.
													Collections.sort(result, new Comparator<JSONObject>() {
														public int compare(JSONObject lhs, JSONObject rhs) {
															try {
																return lhs.getJSONObject("snap").getInt("id") - rhs.getJSONObject("snap").getInt("id");
															} catch (JSONException e) {
																// An element without a readable snap id compares
																// equal, so it keeps no defined position relative to
																// the others.
																return 0;
															}
														}
													});
													return result;
												} catch (JSONException e) {
													e.printStackTrace();
													throw new ResponseException(e);
												}
											}
										}))
										.addHandler(new ListConverter<JSONObject, GallerySnap>(new ResultHandler<JSONObject, GallerySnap>() {
											
											@Override
											public GallerySnap handle(ExecutionContext context, JSONObject rawResult) throws ResponseException, RequestCanceledException {
												try {
													return new GallerySnap(rawResult.getJSONObject("snap"));
												} catch (JSONException e) {
													e.printStackTrace();
													throw new ResponseException(e);
												}
											}
										})), callback);
		}
	}
	
	public void getCWGalleryEpisodes(final SnappyContext snappyContext, final ResponseListener<List<GalleryEpisode>> callback) {
		
		RestApiRequest request = 
			new SnappyRequest.CWEpisodesRequestBuilder(snappyContext)
				.setCallSign(snappyContext.getConfig().getProperty(SnappyConfigKeys.CALL_SIGN))
				.setShowId(snappyContext.getConfig().getProperty(SnappyConfigKeys.SHOW_ID))
				.getRequest();
		
		// This response must be a top-level JSON array, unlike the snap lists, which are wrapped
		// in snappy_collection.
		request.executeAsync(new CompoundHandler<HttpResult, List<JSONObject>>(JSON_LIST_RESULT_HANDLER)
							.addHandler(new ListConverter<JSONObject, GalleryEpisode>(new ResultHandler<JSONObject, GalleryEpisode>() {
								
								@Override
								public GalleryEpisode handle(ExecutionContext context, JSONObject rawResult) throws ResponseException,
										RequestCanceledException {
									try {
										// Each element must carry an "event" object, otherwise the
										// whole response fails.
										return new GalleryEpisode(rawResult.getJSONObject("event"));
									} catch (JSONException e) {
										e.printStackTrace();
										throw new ResponseException(e);
									}
								}
							})), callback);
	}
	
	public void getCWGalleryEpisodeSnaps(final SnappyContext snappyContext, final long eventId,
									final ResponseListener<List<GallerySnap>> callback) {
		
		RestApiRequest request = 
			new SnappyRequest.CWSnapsRequestBuilder(snappyContext, eventId)
				.getRequest();
		
		// Same unwrapping as the user's own snaps, but the list keeps the server's order because
		// it is not sorted.
		request.executeAsync(new CompoundHandler<HttpResult, List<JSONObject>>(
									new HttpRequest.StringResultHandler<List<JSONObject>>(new ResultHandler<String, List<JSONObject>>() {
										
										@Override
										public List<JSONObject> handle(ExecutionContext context, String rawResult) throws ResponseException, RequestCanceledException {
											try {
												JSONArray arr = new JSONObject(rawResult).getJSONObject("snappy_collection").getJSONArray("result");
												ArrayList<JSONObject> result = new ArrayList<JSONObject>(arr.length());
												for (int i = 0; i < arr.length(); i++) {
													result.add(arr.getJSONObject(i));
												}
												return result;
											} catch (JSONException e) {
												e.printStackTrace();
												throw new ResponseException(e);
											}
										}
									}))
									.addHandler(new ListConverter<JSONObject, GallerySnap>(new ResultHandler<JSONObject, GallerySnap>() {
										
										@Override
										public GallerySnap handle(ExecutionContext context, JSONObject rawResult) throws ResponseException,
												RequestCanceledException {
											try {
												return new GallerySnap(rawResult.getJSONObject("snap"));
											} catch (JSONException e) {
												e.printStackTrace();
												throw new ResponseException(e);
											}
										}
									})), callback);
	}
	
	/*
	 * Initialization
	 *
	 */

	private static final ResultHandler<HttpResult, JSONObject> JSON_OBJ_RESULT_HANDLER = new HttpRequest.StringResultHandler<JSONObject>(
			new ResultHandler<String, JSONObject>() {
				
				// Used by createCaption to parse the whole body as a single JSON object.
				@Override
				public JSONObject handle(ExecutionContext context, String rawResult) throws ResponseException, RequestCanceledException {
					try {
						return new JSONObject(rawResult);
					} catch (JSONException e) {
						e.printStackTrace();
						throw new ResponseException(e);
					}
				}
			});
	
	/**
	 * Used by getCWGalleryEpisodes. A body that is not an array, or an element that is not an
	 * object, raises a ResponseException.
	 */
	private static final ResultHandler<HttpResult, List<JSONObject>> JSON_LIST_RESULT_HANDLER =
			new HttpRequest.StringResultHandler<List<JSONObject> >(new ResultHandler<String, List<JSONObject>>() {
				
				public List<JSONObject> handle(ExecutionContext context, String rawResult) throws ResponseException, RequestCanceledException {
					try {
						JSONArray arr = new JSONArray(rawResult);
						ArrayList<JSONObject> result = new ArrayList<JSONObject>(arr.length());
						for (int i = 0; i < arr.length(); i++) {
							result.add(arr.getJSONObject(i));
						}
						return result;
					} catch (JSONException e) {
						e.printStackTrace();
						throw new ResponseException(e);
					}
				}
			});

	/**
	 * Static synchronized, so calls from the connectivity receiver, timers and startup run one at
	 * a time on the class lock. The lock is reentrant, so the nested call made from
	 * processScheduledEvents on the same thread does not block. On a request exception the failure
	 * is only logged and the schedule is left unprocessed.
	 */
	static synchronized void retrieveScheduleInfo(SnappyContextImpl snappyContext) {
		try {
			if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "retrieveScheduleInfo started.");
			
			RestApiRequest scheduleRequest = 
				new SnappyRequest.ScheduleRequestBuilder(snappyContext)
					.getRequest();
			
			// Blocking call. It runs on whatever thread invoked this method.
			HttpResult result = scheduleRequest.execute(ExecutionContext.DEFAULT);
			
			String json = result.getString(); 
			
			ScheduleInfo scheduleInfo = new ScheduleInfo(JSON_PARSER.handle(ExecutionContext.DEFAULT, json));
			
			// Hands the fresh schedule to the context, which decides the on-air state and the next
			// timer.
			snappyContext.processScheduledEvents(scheduleInfo);
			
			if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "retrieveScheduleInfo finished.");
		} catch (ResponseException e) {
			e.printStackTrace();
			
			if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "retrieveScheduleInfo finished with error: " + e.toString());
		} catch (RequestCanceledException e) {
			e.printStackTrace();
			
			if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "retrieveScheduleInfo finished with error: " + e.toString());
		}
	}
	
	/**
	 * Called by both prepareSnappyContext and createFromState, before any request is made. It
	 * starts debug logging and TestFlight with the token from the config.
	 */
	private static void appInit(Application app, Properties config) {
		DebugUtils.init(app, config);
		TestFlight.takeOff(app, config.getProperty(SnappyConfigKeys.TESTFLIGHT_TOKEN));
	}
	
	/**
	 * Blocking startup sequence that returns null if any request fails or no token can be
	 * obtained. preparing stays true until the very end, so the connectivity receiver ignores
	 * network changes during startup.
	 */
	public SnappyContext prepareSnappyContext(Application app, String configPath) {
		SnappyContextImpl snappyContext = new SnappyContextImpl(app);
		
		// Loading the config is required first, because appInit and every request builder read
		// values from it.
		snappyContext.config = loadConfig(app, configPath);
		
		appInit(app, snappyContext.config);

		SharedPreferences snappyUserPrefs = app.getSharedPreferences(PREFS_SNAPPY_USER, Context.MODE_PRIVATE);
		// Restores the user saved by an earlier saveUser; this may produce no user.
		snappyContext.snappyUser = SnappyUser.CREATOR.createFrom(snappyUserPrefs);

		try {
			RestApiRequest startRequest = 
				new SnappyRequest.StartRequestBuilder(snappyContext)
					.getRequest();
			
			HttpResult httpResult = startRequest.execute(ExecutionContext.DEFAULT);
			
			String json = httpResult.getString();
			
			snappyContext.startInfo = new StartInfo(JSON_PARSER.handle(ExecutionContext.DEFAULT, json));

			// The server reports the time interval in seconds and it is stored as milliseconds.
			// For example, 3 becomes 3,000, so getServerTime returns the local time plus 3
			// seconds.
			snappyContext.serverTimeOffset = snappyContext.startInfo.getTimeInterval() * 1000L;

			// The schedule is fetched synchronously here, before the token is loaded. Its failures
			// do not abort startup.
			retrieveScheduleInfo(snappyContext);
		
			// A stored token is reused. A sign-in request is made only when none is stored.
			snappyContext.oauthToken = loadOAuthToken(app);

			if (snappyContext.oauthToken == null) {
				RestApiRequest signInRequest = new SnappyRequest.SignInRequestBuilder(snappyContext)
				.addParam(SnappyRequest.SignInRequestBuilder.PARAM_USERNAME, "YOUR_AUTH_USERNAME")
				.addParam(SnappyRequest.SignInRequestBuilder.PARAM_PASSWORD, "YOUR_AUTH_PASSWORD")
				.getRequest();
				
				String token = signInRequest.execute(ExecutionContext.DEFAULT).getString();
				snappyContext.oauthToken = OAuthToken.parse(token);
					// If the sign-in body cannot be parsed into a token, startup fails and nothing
					// is saved.
					if (snappyContext.oauthToken == null) {
						return null;
					} else {
						saveOAuthToken(app, snappyContext.oauthToken);
					}
			}
		} catch (ResponseException e) {
			e.printStackTrace();
			return null;
		} catch (RequestCanceledException e) {
			e.printStackTrace();
			return null;
		}

		// Clearing the flag here lets the connectivity receiver start refetching schedules from
		// now on.
		snappyContext.preparing = false;

		return snappyContext;
	}
	
	/**
	 * Returns null when the key entry is missing. Otherwise any missing secret or pin is read back
	 * as an empty string.
	 */
	private static OAuthToken loadOAuthToken(Context context) {
		OAuthToken token = null;
		
		SharedPreferences prefs = context.getSharedPreferences(PREFS_OAUTH_TOKEN, Context.MODE_PRIVATE);
		if (prefs.contains(KEY_OAUTH_KEY)) {
			token = new OAuthToken();
			token.setKey(prefs.getString(KEY_OAUTH_KEY, ""));
			token.setSecret(prefs.getString(KEY_OAUTH_SECRET, ""));
			token.setPin(prefs.getString(KEY_OAUTH_PIN, ""));
		}
		
		return token;
	}
	
	/**
	 * Writes the key, secret and pin together in one edit, so loadOAuthToken sees the complete
	 * token.
	 */
	private static void saveOAuthToken(Context context, OAuthToken token) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_OAUTH_TOKEN, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_OAUTH_KEY, token.getKey());
		editor.putString(KEY_OAUTH_SECRET, token.getSecret());
		editor.putString(KEY_OAUTH_PIN, token.getPin());
		// commit writes synchronously, which suits the blocking startup thread.
		editor.commit();
	}
	
	/**
	 * Reads a properties-style file from the app's assets.
	 */
	private static AppConfig loadConfig(Application context, String configPath) {
		InputStream inStream = null;
		
		try {
			AppConfig config = new AppConfig();
			inStream = context.getAssets().open(configPath);
			config.load(inStream);
			return config;
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable config is fatal: the IOException is rethrown unchecked, so
			// prepareSnappyContext never returns a half-configured context.
			throw new RuntimeException(e);
		} finally {
			// Closing is attempted even when loading fails. A close error is only logged.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/*
	 * State
	 */
	
	public SnappyContext restore(Application app, Bundle state) {
		// Rebuilds a context from a Bundle written by saveState.
		return SnappyContextImpl.createFromState(app, state);
	}
	
	/*
	 * Other
	 */
	
	// Clamps curTime into [startTime, endTime] when the range is valid.
	private static long getDate(long curTime, final long startTime, final long endTime) {
		
		// True when startTime <= endTime. For example, with start 1,000 and end 5,000, curTime 500
		// becomes 1,000 and 6,000 becomes 5,000. If start is after end, curTime comes back
		// unchanged.
		if (startTime == Math.min(startTime, endTime)) {
			if (curTime == Math.min(curTime, startTime)) {
				curTime = startTime;
			} else if (curTime == Math.max(curTime, endTime)) {
				curTime = endTime;
			}
		}
		
		return curTime;
	}
	
	@Override
	public String getDebugTag() {
		return mTag;
	}
	
	@Override
	public boolean isDebugEnabled() {
		// Debug output for this tag is always enabled.
		return true;
	}
	
	/*
	 * Nested classes
	 */
	
	static final class SnappyContextImpl implements SnappyContext, Runnable {
		
		/**
		 * Bundle keys shared by saveState and createFromState. Each value must be written and read
		 * under the same key.
		 */
		private static final String KEY_START_INFO = "START_INFO";
		private static final String KEY_OAUTH_TOKEN = "OAUTH_TOKEN";
		private static final String KEY_SNAPPY_USER = "SNAPPY_USER";
		private static final String KEY_SERVER_TIME_OFFSET = "SERVER_TIME_OFFSET";
		private static final String KEY_IMAGE_PARAMS = "IMAGE_PARAMS";
		private static final String KEY_ON_AIR_EVENT = "KEY_ON_AIR_EVENT";
		private static final String KEY_SCHEDULE_INFO = "SCHEDULE_INFO";
		
		/**
		 * The application context, used for the receiver, the broadcasts and the preferences.
		 */
		Context appContext;
		
		AppConfig config;
		
		StartInfo startInfo;
		OAuthToken oauthToken;
		
		SnappyUser snappyUser;
		
		/**
		 * Milliseconds added to the local clock to approximate server time.
		 */
		long serverTimeOffset;
		ImageParamsResult imageParams;
		SnappyEvent onAirEvent;
		
		ScheduleInfo scheduleInfo;
		
		/**
		 * Timer on the main looper. Posting this object schedules run(), which starts the next
		 * pass in a TaskRequest.
		 */
		Handler scheduledEventsHandler = new Handler(Looper.getMainLooper());
		/**
		 * Guards processScheduledEvents against overlapping passes. It is read and written only
		 * under this object's lock.
		 */
		private boolean mProcessing;
		/**
		 * Counts consecutive refetches that returned an already expired schedule. It is reset
		 * whenever a pass uses a current schedule.
		 */
		private int mRetryNum;
		
		/**
		 * True until startup or restore finishes. While true, connectivity changes do not trigger
		 * a schedule fetch.
		 */
		boolean preparing = true;
		
		SnappyContextImpl(Context context) {
			appContext = context.getApplicationContext();
			// Registers a connectivity receiver on the application context for each context
			// created.
			appContext.registerReceiver(new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					// Refetches only when startup is done, no schedule is held and the network is
					// up. Pending timed passes are cancelled first so they do not run alongside
					// the fetch.
					if (!preparing && scheduleInfo == null && SnappyUtils.isNetworkAvailable(appContext)) {
						scheduledEventsHandler.removeCallbacksAndMessages(null);
						new TaskRequest<Void>() {
							public Void executeTask(ExecutionContext context, Bundle args)
									throws ResponseException, RequestCanceledException {
								retrieveScheduleInfo(SnappyContextImpl.this);
								return null;
							}
						}.executeAsync();
					}
				}
			}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		
		/**
		 * Restore path: fields come back from the Bundle with no network calls made here.
		 */
		static SnappyContextImpl createFromState(Application app, Bundle state) {
			SnappyContextImpl snappyContext = new SnappyContextImpl(app);
			
			// AppConfig.load must read what config.save wrote in saveState.
			snappyContext.config = AppConfig.load(state);
			appInit(app, snappyContext.config);
			
			snappyContext.startInfo = state.getParcelable(KEY_START_INFO);
			snappyContext.oauthToken = state.getParcelable(KEY_OAUTH_TOKEN);
			snappyContext.snappyUser = state.getParcelable(KEY_SNAPPY_USER);
			// getLong returns 0 if the key is absent, which means no offset from the local clock.
			snappyContext.serverTimeOffset = state.getLong(KEY_SERVER_TIME_OFFSET);
			snappyContext.imageParams = state.getParcelable(KEY_IMAGE_PARAMS);
			snappyContext.onAirEvent = state.getParcelable(KEY_ON_AIR_EVENT);
			snappyContext.scheduleInfo = state.getParcelable(KEY_SCHEDULE_INFO);
			
			snappyContext.preparing = false;
			
			// Announces the restored on-air state at once, so receivers learn it before the
			// reprocessing pass runs.
			SnappyEvent onAirEvent = snappyContext.getOnAirEvent(); 
			app.getApplicationContext().sendBroadcast(new Intent(ACTION_ON_AIR_STATE_CHANGED)
							.putExtra(EXTRA_ON_AIR, onAirEvent != null)
							.putExtra(EXTRA_ON_AIR_EVENT, onAirEvent)
							);
			
			// Starts an asynchronous pass over the restored schedule, which re-arms the timers.
			snappyContext.run();
			
			return snappyContext;
		}
		
		/**
		 * Writes every field that createFromState reads, under matching keys.
		 */
		public void saveState(Bundle state) {
			config.save(state);
			state.putParcelable(KEY_START_INFO, startInfo);
			state.putParcelable(KEY_OAUTH_TOKEN, oauthToken);
			state.putParcelable(KEY_SNAPPY_USER, snappyUser);
			state.putLong(KEY_SERVER_TIME_OFFSET, serverTimeOffset);
			state.putParcelable(KEY_SCHEDULE_INFO, scheduleInfo);
			
			state.putParcelable(KEY_IMAGE_PARAMS, imageParams);
			state.putParcelable(KEY_ON_AIR_EVENT, onAirEvent);
		}
		
		public AppConfig getConfig() {
			return config;
		}
		
		public StartInfo getStartInfo() {
			return startInfo;
		}
		
		public OAuthToken getAccessToken() {
			return oauthToken;
		}
		
		/**
		 * Both parameter accessors throw on every call.
		 */
		public void setParam(String key, String value) {
			throw new IllegalStateException();
		}
		
		public String getParam(String key) {
			throw new IllegalStateException();
		}
		
		/**
		 * Local wall-clock time plus the offset taken from the start info.
		 */
		public long getServerTime() {
			return System.currentTimeMillis() + serverTimeOffset;
		}
		
		/**
		 * Getters that read state written by processScheduledEvents are synchronized on the same
		 * lock that guards those writes.
		 */
		public synchronized ScheduleInfo getScheduleInfo() {
			return scheduleInfo;
		}
		
		public SnappyUser getSnappyUser() {
			return snappyUser;
		}
		
		public synchronized ImageParamsResult getImageParams() {
			return imageParams;
		}

		public synchronized boolean isOnAir() {
			return onAirEvent != null;
		}

		public synchronized SnappyEvent getOnAirEvent() {
			return onAirEvent;
		}
		
		public void onPause() {
		}

		/**
		 * Resuming starts a fresh asynchronous pass.
		 */
		public void onResume() {
			run();
		}

		public void onRestart() {
			
		}
		
		/**
		 * Passes the currently held schedule, not a copy taken when the timer was posted.
		 */
		public void run() {
			new TaskRequest<Void>() {
				public Void executeTask(ExecutionContext context, Bundle args)
						throws ResponseException, RequestCanceledException {
					processScheduledEvents(scheduleInfo);
					return null;
				}
			}.executeAsync();
		}
		
		/**
		 * Decides the on-air event from the schedule at server time and arms the next timer. It
		 * broadcasts only when the on-air event id changes. It may call retrieveScheduleInfo,
		 * which calls back into this method.
		 */
		void processScheduledEvents(ScheduleInfo scheduleInfo) {
			
			if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "processScheduledEvents started.");
			
			// A pass that finds another one running returns at once, and its scheduleInfo argument
			// is dropped.
			synchronized (this) {
				if (mProcessing) {
					if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "processScheduledEvents finished because there was another processing.");
					return;
				}
				mProcessing = true;
			}
			try {
				// Cancels any pending timed pass, so at most one timer stays armed after this
				// pass.
				scheduledEventsHandler.removeCallbacksAndMessages(null);

				// Clears all state when there is no schedule or the retries are exhausted. The
				// count goes 1 to 6 over six expired refetches, and the seventh pass gives up. The
				// broadcast extra is null because onAirEvent has just been cleared.
				if (scheduleInfo == null || mRetryNum > 5) {
					mRetryNum = 0;
					
					synchronized (this) {
						onAirEvent = null;
						imageParams = null;
						this.scheduleInfo = null;
					}

					appContext.sendBroadcast(new Intent(ACTION_ON_AIR_STATE_CHANGED)
											.putExtra(EXTRA_ON_AIR, false)
											.putExtra(EXTRA_ON_AIR_EVENT, onAirEvent)
											);
					
					if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "processScheduledEvents: sent broadcast that state is changed.");

					if (DebugUtils.DEBUG) DebugUtils.debug(sInstance,
							String.format("processScheduledEvents finished since scheduleInfo == null || mRetryNum > 5. mRetryNum=%d",
									mRetryNum));
					
					return;
				}
				
				if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, String.format("processScheduledEvents: scheduleInfo expire=%s",
						scheduleInfo.getExpireString()));
				
				// Server time is read once, so every comparison in this pass uses the same
				// instant.
				long serverTime = getServerTime();
				if (serverTime >= scheduleInfo.getExpirationTime()) {
					
					if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "processScheduledEvents: serverTime >= scheduleInfo.getExpirationTime() => retrieveScheduleInfo");
					
					// On the main looper, the state is cleared and the blocking fetch is moved to
					// a background task. Its result arrives through retrieveScheduleInfo with
					// mRetryNum reset to 0.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						mRetryNum = 0;
						
						synchronized (this) {
							onAirEvent = null;
							imageParams = null;
							this.scheduleInfo = null;
						}
						
						appContext.sendBroadcast(new Intent(ACTION_ON_AIR_STATE_CHANGED)
												.putExtra(EXTRA_ON_AIR, false)
												.putExtra(EXTRA_ON_AIR_EVENT, (Parcelable)null)
												);
						
						// No timer is armed here; the next pass comes from the fetched schedule.
						new TaskRequest<Void>() {
							public Void executeTask(ExecutionContext context, Bundle args)
									throws ResponseException, RequestCanceledException {
								retrieveScheduleInfo(SnappyContextImpl.this);
								return null;
							}
						}.executeAsync();
					} else {
						// Off the main looper, the fetch happens in place. If it throws, no nested
						// pass runs and the incremented count stays.
						mRetryNum++;
						// The refetch processes the new schedule in a nested pass, so this pass
						// gives up its flag first.
						synchronized (this) {
							mProcessing = false;
						}
						retrieveScheduleInfo(this);
					}
				} else {
					// The schedule is current, so the retry count starts over.
					mRetryNum = 0;
					
					// Only events for the configured call sign are considered.
					List<JSONObject> events = scheduleInfo.getEventsByCallSign(config.getProperty(SnappyConfigKeys.CALL_SIGN));
					
					SnappyEvent onAirEvent = null;
					SnappyEvent upcomingEvent = null;
					
					if (!events.isEmpty()) {
						// The first event playing now wins and stops the scan. The upcoming event
						// is the first one in list order that is upcoming.
						for (JSONObject object : events) {
							SnappyEvent event =	SnappyEvent.eventFromJSONObject(object);
							if (event != null) {

								if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, String.format("processScheduledEvents: event from list: %s", event));
								
								// Statuses other than on and upcoming are ignored.
								int status = event.getStatusAtTime(serverTime);
								if (status == SnappyEvent.STATUS_ON) {
									onAirEvent = event;
									break;
								} else if (upcomingEvent == null
										&& status == SnappyEvent.STATUS_UPCOMING) {
									upcomingEvent = event;
								}
							}
						}
					} else {
						if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "processScheduledEvents: events is empty");
					}
					
					if (onAirEvent != null) {
						if (DebugUtils.DEBUG) DebugUtils.debug(sInstance,
								String.format("processScheduledEvents: found onAirEvent, id=%s, startTime=%s, duration=%s",
										Long.toString(onAirEvent.getId()), onAirEvent.getStartTimeString(), Long.toString(onAirEvent.getDuration())));
					}
					if (upcomingEvent != null) {
						if (DebugUtils.DEBUG) DebugUtils.debug(sInstance,
								String.format("processScheduledEvents: found upcoming event, id=%s, startTime=%s, duration=%s",
										Long.toString(upcomingEvent.getId()), upcomingEvent.getStartTimeString(), Long.toString(upcomingEvent.getDuration())));
					}

					// The next pass is due just after the on-air event ends (its last millisecond
					// still counts as on air), or else when the upcoming one starts. For example,
					// serverTime 1,000,000 with an event starting at 900,000 for 300,000 gives
					// 200,001 ms. If neither exists or the delay is not positive, the schedule's
					// expiry is used instead.
					long nextProcessTime = 0;
					if (onAirEvent != null) {
						nextProcessTime = onAirEvent.getStartTime() + onAirEvent.getDuration() - serverTime + 1;
					} else if (upcomingEvent != null) {
						nextProcessTime = upcomingEvent.getStartTime() - serverTime;
					}
					
					if (nextProcessTime > 0) {
						scheduledEventsHandler.postDelayed(this, nextProcessTime);
						
						if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, String.format("processScheduledEvents: scheduled next processing after %d msecs.",
								(int)nextProcessTime));
					} else {
						nextProcessTime = scheduleInfo.getExpirationTime() - serverTime;
						if (nextProcessTime > 0) {

							scheduledEventsHandler.postDelayed(this, nextProcessTime);
							
							if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, String.format("processScheduledEvents: scheduled next processing after %d msecs.",
									(int)nextProcessTime));
						}
					}
					
					// Compares events by id, with no event counted as 0. For example, going from
					// event 42 on air to none gives 42 versus 0 and sends a change broadcast.
					boolean onAir = onAirEvent != null;

					if ((this.onAirEvent == null ? 0L : this.onAirEvent.getId())
							!= (onAirEvent == null ? 0L : onAirEvent.getId())) {
						
						// Starts from the held image params. They are kept whenever no fetch
						// happens or every fetch fails.
						ImageParamsResult imageParams = this.imageParams;
						
						// Image params are fetched only for a new on-air event and only off the
						// main looper. On the main looper, the held params are kept.
						if (onAir && !(Looper.myLooper() == Looper.getMainLooper())) {
							try {
								RestApiRequest imgParamsRequest =
									new SnappyRequest.ImageParamsRequestBuilder(this, onAirEvent.getId())
										.getRequest();
								
								int code = HttpURLConnection.HTTP_INTERNAL_ERROR;
								HttpResult httpResult = null;
								// Up to five attempts, repeating while the status is 400 or above.
								// The first status below 400 stops the loop.
								for (int i = 0; i < 5; i++) {
									httpResult = imgParamsRequest.execute(ExecutionContext.DEFAULT);
									code = httpResult.getCode();
									if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
										continue;
									}
									break;
								}
								
								// Parses the body only when the last attempt got a status below
								// 400.
								if (code < HttpURLConnection.HTTP_BAD_REQUEST) {
									String json = httpResult.getString(); 
									imageParams = new ImageParamsResult(JSON_PARSER.handle(
											ExecutionContext.DEFAULT, json));
								}
							} catch (ResponseException e) {
								e.printStackTrace();
								
								if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "retrieve imageParams finished with error: " + e.toString());
							} catch (RequestCanceledException e) {
								e.printStackTrace();
								
								if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "retrieve imageParams finished with error: " + e.toString());
							}
						}
						// The three fields are published together under the lock, so the
						// synchronized getters see one consistent state.
						synchronized (this) {
							this.onAirEvent =  onAirEvent;
							this.imageParams = imageParams;
							this.scheduleInfo = scheduleInfo;
						}

						appContext.sendBroadcast(new Intent(ACTION_ON_AIR_STATE_CHANGED)
												.putExtra(EXTRA_ON_AIR, onAir)
												.putExtra(EXTRA_ON_AIR_EVENT, this.onAirEvent)
												);

						if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, String.format("processScheduledEvents: status: %s, .", 
							onAir
							? String.format("on air (will end after %d msecs)",
									(int)(onAirEvent.getStartTime() + onAirEvent.getDuration() - serverTime))
							: String.format("off air (next event will start after %s msecs)",
										upcomingEvent == null ? "?" : Long.toString(upcomingEvent.getStartTime() - serverTime))
							));
						if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "processScheduledEvents: sent broadcast that state is changed.");
					} else {
						// Same on-air event id, so only the schedule is replaced and nothing is
						// broadcast.
						synchronized (this) {
							this.scheduleInfo = scheduleInfo;
						}
						
						if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, String.format("processScheduledEvents: status: %s, .", 
							onAir
							? String.format("on air (will end after %d msecs)",
									(int)(onAirEvent.getStartTime() + onAirEvent.getDuration() - serverTime))
							: String.format("off air (next event will start after %s msecs)",
										upcomingEvent == null ? "?" : Long.toString(upcomingEvent.getStartTime() - serverTime))
							));
						if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "processScheduledEvents: state is not changed => no broadcast is sent.");
					}
				}
				
				if (DebugUtils.DEBUG) DebugUtils.debug(sInstance, "processScheduledEvents finished.");
			} finally {
				// Always releases the flag, including on early returns and after the nested pass
				// of the retry path.
				synchronized (this) {
					mProcessing = false;
				}
			}
		}
		
		/**
		 * Creates a user on the server when none is held, otherwise renames the held user. The
		 * outcome reaches the callback only through the listener below.
		 */
		public void saveUser(final String username, final SaveUsernameCallback callback) {
			// Decided once from the state at call time, and used by both the handler and the
			// listener.
			final boolean createNew = snappyUser == null;
			
			RestApiRequest saveUserRequest;
			if (createNew) {
				saveUserRequest = 
					new SnappyRequest.CreateUserRequestBuilder(this)
						.setUsername(username)
						.getRequest();
			} else {
				saveUserRequest = 
					new SnappyRequest.UpdateUserRequestBuilder(this, snappyUser.getId())
						.setUsername(username)
						.getRequest();
			}

			saveUserRequest.executeAsync(
					new ResultHandler<HttpResult, JSONObject>() {

						@Override
						public JSONObject handle(ExecutionContext context,
								HttpResult rawResult) throws ResponseException,
								RequestCanceledException {
							JSONObject object = null;
							
							// An update answered with 204 No Content skips parsing and yields
							// null. Creation always parses the body.
							if (createNew || rawResult.getCode() != HttpURLConnection.HTTP_NO_CONTENT) {
								try {
									JSONObject jsonObj = new JSONObject(rawResult.getString());
	
									// A success body carries a guest_user object, and an update
									// that gets a non-204 reply still needs it.
									if (jsonObj.has("guest_user")) {
										object = jsonObj.getJSONObject("guest_user");
									} else if (jsonObj.has("unique_username")) {
										// -2: the username is already taken
										throw new ResponseException(
												jsonObj.getString("unique_username"),
												-2);
									} else {
										// A body with neither known key becomes error code -1,
										// which reaches the callback with a null message.
										throw new ResponseException("Unknown response", -1);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									throw new ResponseException(e);
								}
							}
							
							return object;
						}

					}, new ResponseListener<JSONObject>() {

						@Override
						public void onResponseReceive(ExecutionContext context,
								Response<JSONObject> response) {
							// Only error code -2 passes the server's message to the callback.
							if (response.withError()) {
								if (response.getError().getErrorCode() == -2) {
									callback.onError(response.getError(), response.getError().getMessage());
								} else {
									callback.onError(response.getError(), null);
								}
							} else {
								
								// A new user is built from the returned object. An update only
								// changes the name on the held user.
								if (createNew) {
									JSONObject jsonObject = response.getResult();
									snappyUser = new SnappyUser(jsonObject);
								} else {
									snappyUser.setUsername(username);
								}
								
								// The saved user is persisted before the callback fires, so the
								// next prepareSnappyContext reads it back.
								SharedPreferences.Editor editor
										= appContext.getSharedPreferences(PREFS_SNAPPY_USER, Context.MODE_PRIVATE).edit();
								snappyUser.writeTo(editor);
								editor.commit();
								
								callback.onSuccess(username);
							}
						}
					});
		}
	}
}
