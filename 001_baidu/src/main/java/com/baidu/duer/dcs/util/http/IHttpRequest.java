/*
 * Describes a request by its URL and an optional, nullable tag.
 */
package com.baidu.duer.dcs.util.http;

import android.support.annotation.Nullable;

public interface IHttpRequest {
 HttpUrlInterface url();

 @Nullable
 Object tag();

}
