package com.cydavex.argusmobile.utils;

import java.util.Date;

/**
 * An OAuth token as the server issued it, with the time it was obtained.
 */
public class Token {

    private final String access_token;
    private final String refresh_token;
    private final String token_type;
    private final long expires_in;
    private final long dateTokenObtained;

    public Token(String access_token, String refresh_token, String token_type, long expires_in) {
        this.access_token = access_token;
        this.refresh_token = refresh_token;
        this.token_type = token_type;
        this.expires_in = expires_in;
        this.dateTokenObtained = new Date().getTime();
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public String getToken_type() {
        return token_type;
    }

    /**
     * @return the seconds the token stays valid after it was obtained
     */
    public long getExpires_in() {
        return expires_in;
    }

    /**
     * @return the time the token was obtained, in milliseconds since the epoch
     */
    public long getDateTokenObtained() {
        return dateTokenObtained;
    }
}
