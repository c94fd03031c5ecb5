/*
 * Builds a logo download URL by appending the given id, unencoded, to a fixed base address.
 */
package com.quarevia.mobiletoken.common;

public class ImageHelper {
	public static String getFullImageDownloadURL(String id){
		String originalurl = "http://mtc.tokenvendor.example/mtc/app/logo/";
		originalurl = originalurl + id;
		return originalurl;
	}
}
