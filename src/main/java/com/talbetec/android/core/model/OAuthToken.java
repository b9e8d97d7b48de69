/*
 * Holds a key, a secret and a pin and passes them through Parcels. parse builds a token from an
 * ampersand-separated string of name=value pairs, taking the URL-decoded oauth_token and
 * oauth_token_secret values. The pin is never set by parse and stays empty until setPin is called.
 */
package com.talbetec.android.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ellaza.asyncrequest.util.UrlUtils;

public class OAuthToken implements Parcelable {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        this.mKey = key;
    }

    public String getSecret() {
        return mSecret;
    }

    public void setSecret(String secret) {
        this.mSecret = secret;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        this.mPin = pin;
    }

    public static OAuthToken parse(String authToken) {
        // Example: oauth_token=k&oauth_token_secret=s&x=1 sets the key from k and the secret from
        // s after decoding, and ignores the unknown pair x.
        String[] params = authToken.split("&");
        // Fewer than two parts cannot hold both a key and a secret, so such input falls straight
        // through to null.
        if (params.length >= 2) {
            OAuthToken oAuthToken = new OAuthToken();
            for (int i = 0; i < params.length; ++i) {
                String[] pairs = params[i].split("=");
                // Any part that is not exactly one name and one value makes the whole parse return
                // null. Examples are a, a=b=c, or a= (split drops the trailing empty value).
                if (pairs.length == 2) {
                    if (OAUTH_TOKEN.equals(pairs[0])) {
                        oAuthToken.mKey = UrlUtils.decode(pairs[1]);
                    } else if (OAUTH_TOKEN_SECRET.equals(pairs[0])) {
                        oAuthToken.mSecret = UrlUtils.decode(pairs[1]);
                    }
                } else {
                    return null;
                }
            }

            // Both decoded values must be non-empty, so a string missing either pair returns null.
            if (!TextUtils.isEmpty(oAuthToken.mKey) && !TextUtils.isEmpty(oAuthToken.mSecret)) {
                return oAuthToken;
            }
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order key, secret, pin must match the reads in the Parcel constructor.
        dest.writeString(mKey);
        dest.writeString(mSecret);
        dest.writeString(mPin);
    }

    /**********************************
     * PUBLIC STATIC DATA
     **********************************/

    public static final Parcelable.Creator<OAuthToken> CREATOR = new Parcelable.Creator<OAuthToken>() {

        @Override
        public OAuthToken[] newArray(int size) {
            return new OAuthToken[size];
        }

        @Override
        public OAuthToken createFromParcel(Parcel source) {
            return new OAuthToken(source);
        }
    };


    /**********************************
     * PRIVATE DATA
     **********************************/

    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";

    private String mKey;
    private String mSecret;
    private String mPin;

    /**********************************
     * CONSTRUCTORS
     **********************************/

    public OAuthToken() {
        // Empty strings rather than null, so a freshly built token never returns null from its
        // getters.
        mKey = "";
        mSecret = "";
        mPin = "";
    }

    public OAuthToken(Parcel source) {
        mKey = source.readString();
        mSecret = source.readString();
        mPin = source.readString();
    }
}
