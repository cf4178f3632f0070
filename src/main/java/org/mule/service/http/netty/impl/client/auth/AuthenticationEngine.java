package org.mule.service.http.netty.impl.client.auth;

import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.BASIC;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.DIGEST;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.NTLM;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;

import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;
import org.mule.service.http.netty.impl.client.auth.ntlm.NtlmMessageFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class generates the Auth Headers for each HTTP Auth Protocol. It receives the WWW-Authenticate header and returns the
 * Auth Header for that protocol.
 */
public class AuthenticationEngine {

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationEngine.class);

  private final HttpAuthenticationType type;
  private final AuthMessageFactory authMessageFactory;

  enum Status {
    /**
     * Status with the auth process not yet started.
     */
    NOT_STARTED,
    /**
     * Status with the first Auth Header sent.
     */
    WAITING_FOR_CHALLENGE,
    /**
     * Auth process has ended.
     */
    FINISHED
  }

  /**
   * Advanced by getNextHeader, one step per call, and set to FINISHED when NTLM gets no challenge or a header cannot be
   * computed. There is no synchronization.
   */
  protected Status status;

  public AuthenticationEngine(HttpAuthentication authentication, URI uri, String method) {
    type = authentication.getType();
    status = Status.NOT_STARTED;
    if (type == BASIC) {
      authMessageFactory = new BasicAuthMessageFactory(authentication.isPreemptive(), authentication.getUsername(),
                                                       authentication.getPassword());
    } else if (type == NTLM) {
      // An NTLM configuration must be an HttpNtlmAuthentication, or this cast throws
      // ClassCastException.
      final HttpAuthentication.HttpNtlmAuthentication ntlmAuthentication = (HttpAuthentication.HttpNtlmAuthentication) authentication;
      authMessageFactory =
          new NtlmMessageFactory(ntlmAuthentication.getDomain(), ntlmAuthentication.getWorkstation(),
                                 authentication.getUsername(), authentication.getPassword());
    } else if (type == DIGEST) {
      authMessageFactory = new DigestAuthMessageFactory(authentication.getUsername(), authentication.getPassword(), uri, method);
    } else {
      authMessageFactory = null;
    }
  }

  /**
   * This method returns the Authentication header corresponding to the WWW-Authenticate header parameter. It determines if the
   * Auth process is finished or if there is only another challenge necessary.
   *
   * @param wwwAuthenticateHeader the WWW-Authenticate header from the response. It can be null if its the first request
   */
  public String getNextHeader(String wwwAuthenticateHeader) throws Exception {
    // There should always be a challenge
    if (wwwAuthenticateHeader == null && type == NTLM) {
      // NTLM cannot start without a server challenge, so nothing is sent and the exchange ends.
      status = Status.FINISHED;
      return null;
    }
    String authHeader = null;
    if (status == Status.NOT_STARTED) {
      if (authMessageFactory.serverAskingForChallenge(wwwAuthenticateHeader)) {
        authHeader = authMessageFactory.firstChallenge(wwwAuthenticateHeader);
      }
      // The status advances even when no header was produced. A non-preemptive Basic flow
      // therefore sends nothing now and answers the next 401.
      status = Status.WAITING_FOR_CHALLENGE;
    } else if (status == Status.WAITING_FOR_CHALLENGE) {
      if (authMessageFactory.serverNeedsExtraChallenge(wwwAuthenticateHeader)) {
        authHeader = authMessageFactory.secondChallenge(wwwAuthenticateHeader);
      }
      // After FINISHED neither branch runs, so every later call returns null.
      status = Status.FINISHED;
    }
    return authHeader;
  }

  /**
   * This method returns the Headers needed for the auth protocol.
   *
   * @param currentHeaders the previous HTTP response headers.
   */
  public HttpHeaders getAuthHeaders(HttpHeaders currentHeaders) {
    final HttpHeaders authHeaders = new DefaultHttpHeaders();
    // Only the first WWW-Authenticate value is read, so callers must put the server's challenge
    // into currentHeaders before calling.
    final String authHeader = computeAuthHeaders(currentHeaders.get("WWW-Authenticate"));
    if (authHeader != null) {
      authHeaders.add("Authorization", authHeader);
    }
    return authHeaders;
  }

  /**
   * Any failure is logged, ends the exchange and yields no Authorization header.
   */
  private String computeAuthHeaders(String wwwAuthenticateHeader) {
    try {
      return getNextHeader(wwwAuthenticateHeader);
    } catch (Exception e) {
      LOGGER.warn("Error while calculating {} Auth header", type, e);
      status = Status.FINISHED;
    }
    return null;
  }

  public HttpAuthenticationType getType() {
    return type;
  }

  public Status getStatus() {
    return status;
  }
}
