/*
 * Callback pair for a feedback post; send calls exactly one of the two for each post.
 */
package com.vellazo.sdk.statistics;

import org.apache.http.HttpResponse;

/**
 * The outcome of a feedback post, heard on the main thread.
 */
public interface ResponseCallback {
	void onFailure();

	void onSuccess(HttpResponse response);
}
