package com.jalvetix.jalvetix.etur;

/**
 * Result of GetSdkEnable: the cities on success (e and error null), or the exception and its text
 * with cp null.
 */
public abstract class GetSdkEnableResponse {

	protected abstract void onDone(Throwable e, String error, CitiesParse cp);

}
