package com.baidu.sapi2;

/**
 * Stand-in for the passport sign-in service's account: the signed-in session, known by its BDUSS
 * (the login credential the service hands out).
 */
public class SapiAccount {
    public String bduss;

    public SapiAccount(String bduss) {
        this.bduss = bduss;
    }
}
