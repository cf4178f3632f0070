/*
 * Builds Basic Authorization values from a username and password. When preemptive, the credentials
 * go out on the engine's first step and the second step builds nothing. Otherwise the first step
 * yields null and the credentials are sent on the second step, whatever the challenge contains.
 */
package org.mule.service.http.netty.impl.client.auth;

import java.util.Base64;

/**
 * Generates Authorization headers for Basic Auth.
 */
public class BasicAuthMessageFactory extends AuthMessageFactory {

  private final String username;
  private final String password;
  private final boolean isPreemptive;

  public BasicAuthMessageFactory(boolean preemptive, String username, String password) {
    isPreemptive = preemptive;
    this.username = username;
    this.password = password;
  }

  @Override
  protected String firstChallenge(String wwwAuthenticateHeader) {
    if (isPreemptive) {
      return getBasicAuthHeader();
    }
    return null;
  }

  @Override
  protected String secondChallenge(String wwwAuthenticateHeader) {
    return getBasicAuthHeader();
  }

  @Override
  protected boolean serverNeedsExtraChallenge(String wwwAuthenticateHeader) {
    return !isPreemptive;
  }

  @Override
  protected boolean serverAskingForChallenge(String wwwAuthenticateHeader) {
    return isPreemptive;
  }

  private String getBasicAuthHeader() {
    final String authString = username + ":" + password;
    // Example: user "a" and password "b" give "a:b", which encodes to "Basic YTpi"; getBytes uses
    // the platform default charset.
    return "Basic " + Base64.getEncoder().encodeToString(authString.getBytes());
  }

}
