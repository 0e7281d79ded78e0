package com.baidu.sapi2.result;

/**
 * Stand-in for the passport sign-in service's oauth result: the access token the service gave for
 * a session and a client id, and its lifetime in seconds.
 */
public class OAuthResult extends SapiResult {
    public String accessToken;
    public int expiresIn;
}
