/*
 * Builds an image download URL by passing a fixed prefix through AsyncTaskService.serverUrl and
 * appending the filename unchanged.
 */
package com.quarevia.mobiletoken.helper;

import com.quarevia.mobiletoken.api.AsyncTaskService;

public class ImageHelper {

    public static String getFullImageDownloadURL(String filename) {
        String imageDownloadURLPrefix = "http://images.example/mtc/app/logo/";
        return AsyncTaskService.serverUrl(imageDownloadURLPrefix) + filename;
    }

}
