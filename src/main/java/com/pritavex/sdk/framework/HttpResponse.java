package com.pritavex.sdk.framework;

import android.os.Parcelable;

import java.util.List;
import java.util.Map;

/**
 * Responses are Parcelable so they can be passed in Intents and Bundles.
 */
interface HttpResponse extends Parcelable {

  /**
   * Returns the status code of the response.
   */
  int getStatusCode();

  /**
   * Returns a map containing all response headers.
   */
  Map<String, List<String>> getHeaders();

  /**
   * Returns an array of bytes representing the response body.
   */
  byte[] getBody();

  /**
   * Returns a string of the response body.
   */
  String getBodyString();

}
