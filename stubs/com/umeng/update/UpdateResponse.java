/*
 * Stand-in for the Umeng update SDK (an analytics service, not rebuilt): what an update check
 * found. The stand-in never finds one.
 */
package com.umeng.update;

public class UpdateResponse {
}
