/*
 * Stand-in for the host runtime's HTTP API: the options that a request is sent with.
 */
package org.mule.runtime.http.api.client;

import java.util.Optional;

import org.mule.runtime.http.api.client.auth.HttpAuthentication;

public class HttpRequestOptions {

  private final HttpAuthentication authentication;

  /**
   * @param authentication the credentials to send, or null for none.
   */
  public HttpRequestOptions(HttpAuthentication authentication) {
    this.authentication = authentication;
  }

  public Optional<HttpAuthentication> getAuthentication() {
    return Optional.ofNullable(authentication);
  }
}
