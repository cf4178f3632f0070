package org.mule.service.http.netty.impl.client.auth;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.client.ReactorNettyClient;
import org.mule.service.http.netty.impl.util.MuleToNettyUtils;

import reactor.core.publisher.Flux;
import reactor.netty.http.client.HttpClientResponse;

/**
 * Handles Authentication process when challenges are necessary.
 */
public class AuthenticationHandler {

  private final ReactorNettyClient httpClient;
  private final AuthenticationEngine authEngine;

  public AuthenticationHandler(ReactorNettyClient client, AuthenticationEngine authHeadersProvider) {
    this.httpClient = client;
    this.authEngine = authHeadersProvider;
  }

  /**
   * Retries happen only on a 401, and only until the engine reports FINISHED, which ends the
   * challenge loop.
   */
  public boolean needsAuth(HttpClientResponse httpResponse,
                           HttpRequestOptions options) {
    Optional<HttpAuthentication> authentication = options.getAuthentication();
    AuthenticationEngine.Status currentStatus = authEngine.getStatus();
    return authentication.isPresent()
        && (currentStatus != AuthenticationEngine.Status.FINISHED
            && httpResponse.status().code() == HttpResponseStatus.UNAUTHORIZED.code());
  }

  /**
   * This method handles the full use of the 401 Status code from the HTTP response. It'll send the first request without auth
   * information and in case of receiving the WWW-Authenticate header, it will handle the challenge. It will also send the proper
   * Authorization header.
   *
   * @param request The request.
   * @param requestOptions The mule request options.
   * @param httpResponse The response from the 401 status code.
   * @param result The future to complete with the operation's response.
   * @return one of the possible responses
   */
  public Flux<ByteBuf> doHandle(final HttpRequest request,
                                final HttpRequestOptions requestOptions,
                                final HttpClientResponse httpResponse,
                                final CompletableFuture<HttpResponse> result) {
    // The engine has nothing to answer with unless authentication is configured.
    Optional<HttpAuthentication> optionalHttpAuthentication = requestOptions.getAuthentication();
    if (!optionalHttpAuthentication.isPresent()) {
      throw new MuleRuntimeException(I18nMessageFactory
          .createStaticMessage("Authentication should be configured to call this method"));
    }

    // Every retry rebuilds the full header set from the original request, then adds the latest
    // challenge and the Authorization answer.
    final HttpHeaders headers = getAllHeaders(request, httpResponse, authEngine);

    // A further 401 re-enters doHandle with the new response. Anything else completes the same
    // result future through receiveContent.
    return httpClient.sendAsyncRequest(request, requestOptions, headers,
                                       (response, content) -> {
                                         if (needsAuth(response, requestOptions)) {
                                           return doHandle(request, requestOptions, response, result);
                                         }
                                         return httpClient.receiveContent(response, content, result);
                                       }, result);
  }

  private HttpHeaders getAllHeaders(HttpRequest request,
                                    HttpClientResponse httpResponse,
                                    AuthenticationEngine authenticationHeadersProvider) {
    final HttpHeaders httpHeaders = new DefaultHttpHeaders();
    MuleToNettyUtils.addAllRequestHeaders(request, httpHeaders, request.getUri());
    // Copied in so that getAuthHeaders can read the challenge from the same map. Only the first
    // value is taken.
    if (httpResponse.responseHeaders().contains("WWW-Authenticate")) {
      httpHeaders.add("WWW-Authenticate", httpResponse.responseHeaders().get("WWW-Authenticate"));
    }
    // Must follow the copy above, otherwise the engine sees no challenge.
    httpHeaders.add(authenticationHeadersProvider.getAuthHeaders(httpHeaders));
    // The challenge was only for the engine, so it is not sent back to the server.
    httpHeaders.remove("WWW-Authenticate");
    return httpHeaders;
  }
}
