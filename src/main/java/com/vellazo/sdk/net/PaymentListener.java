/*
 * The callback contract for PaymentApi.request; one listener may serve many requests, told apart
 * by the tag each call passes.
 */
package com.vellazo.sdk.net;

import org.apache.http.HttpResponse;

/**
 * Receives the result of one PaymentApi request. parseResponse runs on the request's thread; the
 * other two on the main thread.
 */
public interface PaymentListener {
	/**
	 * Turns the response into the request's value. An Integer or null is taken as an error.
	 */
	Object parseResponse(int tag, HttpResponse response);

	/**
	 * value is the non-null, non-Integer object that parseResponse returned for the same tag.
	 */
	void onSuccess(int tag, Object value);

	/**
	 * errorCode is the Integer that parseResponse returned, the HTTP status other than 200, or -1
	 * when the server could not be reached.
	 */
	void onError(int tag, int errorCode);
}
