/*
 * Stand-in for the host runtime's HTTP API: a request with no body.
 */
package org.mule.runtime.http.api.domain.message.request;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * This stub carries no entity, unlike Mule's request, which has one.
 */
public class HttpRequest {

  private final String method;
  private final URI uri;
  private final Map<String, List<String>> headers;

  public HttpRequest(String method, URI uri, Map<String, List<String>> headers) {
    this.method = method;
    this.uri = uri;
    this.headers = headers;
  }

  public String getMethod() {
    return method;
  }

  public URI getUri() {
    return uri;
  }

  public Map<String, List<String>> getHeaders() {
    return headers;
  }
}
