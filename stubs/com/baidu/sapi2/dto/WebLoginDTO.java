package com.baidu.sapi2.dto;

import java.util.LinkedHashMap;

/**
 * Stand-in for the passport sign-in service's web login request: the kind of login and the
 * agreements (title, link) the login page names.
 */
public class WebLoginDTO {
    public String loginType;
    public LinkedHashMap<String, String> agreement;
}
