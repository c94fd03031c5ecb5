/*
 * Has no fields; serves as the params type for push commands without params.
 */
package com.quarevia.mobiletoken.api.data.response;

public class EmptyData {
}
