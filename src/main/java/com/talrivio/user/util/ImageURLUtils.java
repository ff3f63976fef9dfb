/*
 * Passes image URLs through: imageUrlFilter returns its url argument as given.
 */
package com.talrivio.user.util;

import android.content.Context;

public class ImageURLUtils {
	/**
	 * 输入图片url，输出尺寸过滤后的url
	 * 
	 * @param url
	 * @return
	 */
	public static String imageUrlFilter(Context context, String url) {
		return url;
	}
}
