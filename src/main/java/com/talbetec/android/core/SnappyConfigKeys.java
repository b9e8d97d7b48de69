/*
 * Property names for values read from the app configuration, such as the base API URL, consumer
 * key and secret, and app version.
 */
package com.talbetec.android.core;

public interface SnappyConfigKeys {
	String TESTFLIGHT_TOKEN = "testflight_token";
	String BASE_API_URL = "base_api_url";
	String API_CONSUMER_KEY = "api_consumer_key";
	String API_CONSUMER_SECRET = "api_consumer_secret";
	String CALL_SIGN = "call_sign";
	String APP_VER = "app_version";
	String APP_NAME = "app_name";
	String USERNAME = "username";
	String PASSWORD = "password";
	String DEBUG_SCHEDULE_SPECIFIER = "debug_schedule_specifier";
	String DEBUG = "debug";
	String SHOW_ID = "show_id";
}
