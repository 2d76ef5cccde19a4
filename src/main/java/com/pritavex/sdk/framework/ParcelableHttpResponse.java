package com.pritavex.sdk.framework;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Our common HttpResponse model class that is parcelable.
 */
class ParcelableHttpResponse implements HttpResponse {

  /**
   * The HTTP status code of the response.
   */
  private final int statusCode;

  /**
   * The HTTP headers returned in the response, if provided.
   */
  private final Map<String, List<String>> headers;

  /**
   * The body returned in the response, if provided.
   */
  private final byte[] body;

  // We declare the below static CREATOR field that implements the Parcelable.Creator interface.
  public static final Parcelable.Creator<ParcelableHttpResponse> CREATOR =
      new Parcelable.Creator<ParcelableHttpResponse>() {
        @Override
        public ParcelableHttpResponse createFromParcel(Parcel source) {
          return new ParcelableHttpResponse(source);
        }

        @Override
        public ParcelableHttpResponse[] newArray(int size) {
          return new ParcelableHttpResponse[size];
        }
      };

  /**
   * Constructs a new HTTP response with given status code, headers, and body.
   */
  protected ParcelableHttpResponse(
      int statusCode, Map<String, List<String>> headers, byte[] body) {
    this.statusCode = statusCode;
    this.headers = headers;
    // Body is copied on the way in and out, so callers cannot change the stored bytes; a null body
    // throws here.
    this.body = body.clone();
  }

  @Override
  public int getStatusCode() {
    return statusCode;
  }

  @Override
  public Map<String, List<String>> getHeaders() {
    // The headers map is returned as given, without a copy.
    return headers;
  }

  @Override
  public byte[] getBody() {
    return body.clone();
  }

  @Override
  public String getBodyString() {
    return ByteProcessing.bytesToString(body);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(statusCode);
    Bundle headersBundle = new Bundle();
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      // Each header list is copied to an ArrayList because a Bundle only stores string lists of
      // that type.
      headersBundle.putStringArrayList(entry.getKey(), new ArrayList<String>(entry.getValue()));
    }
    dest.writeBundle(headersBundle);
    // The length is written ahead of the bytes so the reading constructor can size its array
    // before readByteArray.
    dest.writeInt(body.length);
    dest.writeByteArray(body);
  }

  /**
   * Reads fields in exactly the order writeToParcel wrote them: status code, headers bundle, body
   * length, body bytes.
   */
  private ParcelableHttpResponse(Parcel source) {
    statusCode = source.readInt();
    Bundle headersBundle = source.readBundle(getClass().getClassLoader());
    headers = new HashMap<String, List<String>>();
    for (String key : headersBundle.keySet()) {
      headers.put(key, headersBundle.getStringArrayList(key));
    }
    body = new byte[source.readInt()];
    source.readByteArray(body);
  }

}
