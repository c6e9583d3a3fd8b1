/*
 * Stand-in for the Umeng update SDK (an analytics service, not rebuilt): the release an update
 * check found.
 */
package com.umeng.update;

public class UpdateResponse {

	final int versionCode;

	UpdateResponse(int versionCode) {
		this.versionCode = versionCode;
	}
}
