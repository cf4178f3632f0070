package org.mule.service.http.netty.impl.util;

import static io.netty.handler.codec.http.HttpHeaderNames.HOST;

import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;

import org.mule.runtime.http.api.domain.message.request.HttpRequest;

/**
 * Moves the parts of a request into their netty counterparts.
 */
public class MuleToNettyUtils {

  /**
   * Copies every header of the request, all its values, into the netty headers. Host comes from
   * the URI when the request has none.
   */
  public static void addAllRequestHeaders(HttpRequest request, HttpHeaders headers, URI uri) {
    request.getHeaders().forEach(headers::add);
    if (!headers.contains(HOST)) {
      headers.add(HOST, uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
    }
  }
}
