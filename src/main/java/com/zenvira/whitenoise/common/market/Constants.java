/*
 * Holds HTTP header names as shared string constants. Standard headers such as User-Agent, Referer
 * and Authorization sit beside custom X-prefixed ones. The class has no behaviour of its own.
 */
package com.zenvira.whitenoise.common.market;

public class Constants {
	public static final String HTTPHeaderUserAgent           = "User-Agent";
	public static final String HTTPHeaderApplicationInformation = "X-App";
	public static final String HTTPHeaderWNAType             = "X-WNA";
	public static final String HTTPHeaderSystemInformation   = "X-OS";
	public static final String HTTPHeaderGUID                = "X-ID";
	public static final String HTTPHeaderUserID              = "X-User";
	public static final String HTTPHeaderReferer             = "Referer";
	public static final String HTTPHeaderAuthorization       = "Authorization";
	public static final String HTTPHeaderChecksum            = "X-Checksum";

}
