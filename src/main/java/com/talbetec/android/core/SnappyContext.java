/*
 * Gives app-wide access to configuration, named params, start info, the OAuth access token, the
 * current user, schedule and on-air state, plus lifecycle hooks. It also defines the names of an
 * on-air state-change action and its extras. SnappyRequest depends on getConfig, getStartInfo and
 * getAccessToken to build and sign requests.
 */
package com.talbetec.android.core;

import android.os.Bundle;

import com.talbetec.android.core.model.AppConfig;
import com.talbetec.android.core.model.ImageParamsResult;
import com.talbetec.android.core.model.OAuthToken;
import com.talbetec.android.core.model.ScheduleInfo;
import com.talbetec.android.core.model.SnappyEvent;
import com.talbetec.android.core.model.SnappyUser;
import com.talbetec.android.core.model.StartInfo;

public interface SnappyContext {
	String EXTRA_ON_AIR = "IS_ON_AIR";
	String EXTRA_ON_AIR_EVENT = "ON_AIR_EVENT";

	String ACTION_ON_AIR_STATE_CHANGED = "ON_AIR_STATE_CHANGED";

	AppConfig getConfig();

	String getParam(String key);

	void setParam(String key, String value);

	StartInfo getStartInfo();

	OAuthToken getAccessToken();

	SnappyUser getSnappyUser();

	void saveUser(String username, SaveUsernameCallback callback);

	void saveState(Bundle state);

	ImageParamsResult getImageParams();

	long getServerTime();

	ScheduleInfo getScheduleInfo();

	boolean isOnAir();

	SnappyEvent getOnAirEvent();

	void onPause();

	void onResume();

	void onRestart();
}
