/*
 * Sends a self-help activation request for a mobile token. activate takes the finished request URL
 * from the ActivateConfigs object and posts the tenant id, login name and password as form
 * parameters through AsyncHttpHelp. The reply goes to the caller's handler. A private helper can
 * build an HTTPS activate URL from the service address and port, and another reads a whole stream
 * into one string.
 */
package com.quarevia.mobiletoken.api;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.quarevia.mobiletoken.bean.ActivateConfigs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SelfHelpActivateApi {
	public static final String HTTP = "http://";
	public static final String HTTPS = "https://";
	public static final String BASE_API_URL = "am/rest/mobileToken/1/activation/selfHelp";
	public static final String ACTIVATE_API_URL = BASE_API_URL + "/activate";
	
	public static void activate(ActivateConfigs activateConfigs,AsyncHttpResponseHandler handler){
		String requestUrl = activateConfigs.getActivateRequestUrl();
		RequestParams requestParams = new RequestParams();
		requestParams.put("tenantId", activateConfigs.getTenantId());
		requestParams.put("loginName", activateConfigs.getLoginName());
		requestParams.put("password", activateConfigs.getPassword());
		AsyncHttpHelp.post(requestUrl, requestParams, handler);
	}
	


	private static String getActivateRequestUrl(ActivateConfigs activateConfigs){
		StringBuilder sb = new StringBuilder();
		sb.append(HTTPS);
		sb.append(activateConfigs.getServiceAddress());
		sb.append(":");
		sb.append(Integer.toString(activateConfigs.getServicePort()));
		sb.append("/");
		sb.append(ACTIVATE_API_URL);
		
		return sb.toString();
	}
	
	
	/**
	 * read string in input stream
	 */
	private static String convertInputStreamToString(InputStream is)
			throws IOException {
		// Lines are joined without their line breaks, so a body of "a", newline, "b" comes back as
		// "ab". The stream passed in is closed before returning.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String inputLine;
		String responseText = "";
		while ((inputLine = br.readLine()) != null) {
			responseText += inputLine;
		}
		is.close();
		return responseText;
	}
}
