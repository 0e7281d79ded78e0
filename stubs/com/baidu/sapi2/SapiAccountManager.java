package com.baidu.sapi2;

/**
 * Stand-in for the passport sign-in service's account manager: holds the signed-in session (null
 * until a web or QR-code login succeeds) and the account service.
 */
public class SapiAccountManager {
    private static final SapiAccountManager INSTANCE = new SapiAccountManager();

    private final SapiAccountService accountService = new SapiAccountService();
    private volatile SapiAccount session;

    public static SapiAccountManager getInstance() {
        return INSTANCE;
    }

    public SapiAccount getSession() {
        return session;
    }

    void setSession(SapiAccount session) {
        this.session = session;
    }

    public SapiAccountService getAccountService() {
        return accountService;
    }
}
