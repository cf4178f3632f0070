/*
 * Stand-in for the host runtime's HTTP API: a response received whole.
 */
package org.mule.runtime.http.api.domain.message.response;

import io.netty.handler.codec.http.HttpHeaders;

/**
 * Unlike Mule's response, this stub holds a byte array body and netty headers rather than an
 * entity.
 */
public class HttpResponse {

  private final int statusCode;
  private final String reasonPhrase;
  private final HttpHeaders headers;
  private final byte[] body;

  public HttpResponse(int statusCode, String reasonPhrase, HttpHeaders headers, byte[] body) {
    this.statusCode = statusCode;
    this.reasonPhrase = reasonPhrase;
    this.headers = headers;
    this.body = body;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getReasonPhrase() {
    return reasonPhrase;
  }

  public HttpHeaders getHeaders() {
    return headers;
  }

  public byte[] getBody() {
    return body;
  }
}
