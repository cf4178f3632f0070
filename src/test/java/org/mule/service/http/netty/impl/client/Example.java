/*
 * Runs one GET against a URL from the command line through ReactorNettyClient.sendAsync, with no
 * added headers. The second argument chooses the authentication, and that choice decides how many
 * more arguments must follow. It waits at most 30 seconds, then prints the status code and the
 * body.
 */
package org.mule.service.http.netty.impl.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;

import java.net.URI;
import java.util.Map;

import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthentication.HttpNtlmAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthenticationType;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;

import reactor.netty.http.client.HttpClient;

/**
 * Sends a GET through {@link ReactorNettyClient#sendAsync} and prints the response's status code and body. It is no test.
 * <p>
 * Arguments: url [none | basic | basic-preemptive | digest | ntlm] [user password] [domain workstation]
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // With only the URL given, the scheme is "none" and the request goes out without credentials.
    final String scheme = args.length > 1 ? args[1] : "none";
    HttpAuthentication authentication = null;
    if (scheme.equals("ntlm")) {
      // NTLM needs all of args[2] to args[5]: user, password, domain and workstation; fewer
      // arguments throw ArrayIndexOutOfBoundsException.
      authentication = new HttpNtlmAuthentication(args[2], args[3], args[4], args[5]);
    } else if (!scheme.equals("none")) {
      // For example, "basic-preemptive" becomes "BASIC" and "digest" becomes "DIGEST"; an unknown
      // scheme makes valueOf throw IllegalArgumentException.
      final String type = scheme.replace("-preemptive", "").toUpperCase();
      // Only a scheme ending in "-preemptive" asks for credentials on the first request.
      authentication = new HttpAuthentication(HttpAuthenticationType.valueOf(type), args[2], args[3],
                                              scheme.endsWith("-preemptive"));
    }
    // get throws TimeoutException after 30 seconds, and ExecutionException when the future fails.
    final HttpResponse response = new ReactorNettyClient(HttpClient.create())
        .sendAsync(new HttpRequest("GET", URI.create(args[0]), Map.of()), new HttpRequestOptions(authentication))
        .get(30, SECONDS);
    System.out.println(response.getStatusCode());
    // The body is decoded as UTF-8 whatever charset the response declares.
    System.out.println(new String(response.getBody(), UTF_8));
  }
}
