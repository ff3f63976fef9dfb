/*
 * Builds query strings for GET task urls in GlobalConstants.ENCODING. Values are escaped, so
 * "10101,10201" becomes goods_ids=10101%2C10201.
 */
package com.talrivio.user.net;

import com.talrivio.user.GlobalConstants;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpUtils {

	/**
	 * The parameters as a url-encoded query string, e.g. "a=1&b=2".
	 */
	public static String buildParamListInHttpRequest(List<NameValuePair> params) {
		return URLEncodedUtils.format(params, GlobalConstants.ENCODING);
	}
}
