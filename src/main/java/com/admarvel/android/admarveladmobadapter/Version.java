/*
 * Holds the adapter version string, visible only within this package.
 */
package com.admarvel.android.admarveladmobadapter;

class Version {
	static String ADAPTER_VERSION = "2.1.3";
}
