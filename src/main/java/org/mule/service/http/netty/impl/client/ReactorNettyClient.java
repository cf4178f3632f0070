package org.mule.service.http.netty.impl.client;

import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.NTLM;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.client.auth.AuthenticationEngine;
import org.mule.service.http.netty.impl.client.auth.AuthenticationHandler;
import org.mule.service.http.netty.impl.util.MuleToNettyUtils;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.netty.ByteBufFlux;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.client.HttpClientResponse;

/**
 * Sends requests through reactor-netty and answers the server's 401 challenges when the options carry an authentication.
 */
public class ReactorNettyClient {

  private final HttpClient client;

  public ReactorNettyClient(HttpClient client) {
    this.client = client;
  }

  /**
   * Sends the request and completes the returned future with the last response of the exchange.
   */
  public CompletableFuture<HttpResponse> sendAsync(HttpRequest request, HttpRequestOptions options) {
    final CompletableFuture<HttpResponse> result = new CompletableFuture<>();
    final HttpHeaders headers = new DefaultHttpHeaders();
    MuleToNettyUtils.addAllRequestHeaders(request, headers, request.getUri());

    final Optional<HttpAuthentication> authentication = options.getAuthentication();
    AuthenticationHandler handler = null;
    if (authentication.isPresent()) {
      // One engine per exchange, since it keeps the step that the exchange has reached.
      final AuthenticationEngine engine =
          new AuthenticationEngine(authentication.get(), request.getUri(), request.getMethod());
      handler = new AuthenticationHandler(this, engine);
      // A preemptive Basic authentication puts its credentials on this first request. NTLM waits for the server's offer.
      if (engine.getType() != NTLM) {
        headers.add(engine.getAuthHeaders(headers));
      }
    }
    final AuthenticationHandler authHandler = handler;

    sendAsyncRequest(request, options, headers, (response, content) -> {
      if (authHandler != null && authHandler.needsAuth(response, options)) {
        return authHandler.doHandle(request, options, response, result);
      }
      return receiveContent(response, content, result);
    }, result).subscribe(null, result::completeExceptionally);
    return result;
  }

  /**
   * Sends the request's method to its URI with exactly these headers, and hands the response and its body to the handler.
   */
  public Flux<ByteBuf> sendAsyncRequest(HttpRequest request, HttpRequestOptions options, HttpHeaders headers,
                                        BiFunction<HttpClientResponse, ByteBufFlux, Publisher<ByteBuf>> responseHandler,
                                        CompletableFuture<HttpResponse> result) {
    return client.headers(h -> h.set(headers))
        .request(HttpMethod.valueOf(request.getMethod()))
        .uri(request.getUri())
        .response(responseHandler)
        .doOnError(result::completeExceptionally);
  }

  /**
   * Reads the whole body and completes the future with the response.
   */
  public Flux<ByteBuf> receiveContent(HttpClientResponse response, ByteBufFlux content,
                                      CompletableFuture<HttpResponse> result) {
    return content.aggregate().asByteArray()
        .defaultIfEmpty(new byte[0])
        .doOnNext(body -> result.complete(new HttpResponse(response.status().code(), response.status().reasonPhrase(),
                                                           response.responseHeaders(), body)))
        .thenMany(Flux.empty());
  }
}
