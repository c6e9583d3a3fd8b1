/*
 * Stand-in for the Umeng update SDK (an analytics service, not rebuilt): told the result of an
 * update check; code 0 has an update, 1 has none, 2 and 3 are network failures.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateCode, UpdateResponse updateResponse);
}
