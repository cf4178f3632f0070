/*
 * Tests ReactorNettyClient's exchanges against a local reactor-netty server that counts each
 * request it receives. Most tests send one GET to "/path?q=1" and check both the final response
 * and the number of round trips. The server handlers act out Basic, Digest and NTLM servers: they
 * refuse with 401 and a challenge until the Authorization header checks out. Some tests drive
 * DigestAuthMessageFactory, AuthenticationEngine or AuthenticationHandler directly, with no
 * server. The helpers at the end parse the Digest directives and recompute the expected RFC 2617
 * response.
 */
package org.mule.service.http.netty.impl.client.auth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.BASIC;
import static org.mule.runtime.http.api.client.auth.HttpAuthenticationType.DIGEST;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.auth.HttpAuthentication;
import org.mule.runtime.http.api.client.auth.HttpAuthentication.HttpNtlmAuthentication;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.service.http.netty.impl.client.ReactorNettyClient;
import org.reactivestreams.Publisher;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

class AuthenticationTest {

  /**
   * The challenge offers both "auth" and "auth-int" and an opaque value; digestAnswersTheChallenge
   * accepts only a reply that picked "auth" and echoed the opaque.
   */
  private static final String DIGEST_CHALLENGE = "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", "
      + "nonce=\"dcd98b7102dd2f0e8b11d0f600bfb0c093\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"";
  /**
   * The server's challenge in the Type 2 message; the NTLM test recomputes the client's LMv2
   * response from it.
   */
  private static final byte[] SERVER_CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};

  /**
   * JUnit 5 makes a new instance for each test, so the count starts at zero in every test.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private DisposableServer server;

  @AfterEach
  void stopServer() {
    // Tests that never call serve leave the server null.
    if (server != null) {
      server.disposeNow();
    }
  }

  @Test
  void plainRequestCopiesHeadersAndReturnsStatusAndBody() throws Exception {
    // Echoing X-Test checks that request headers are copied. The status 202 checks that the status
    // reaches the caller unchanged.
    serve((req, res) -> res.status(202).sendString(Mono.just("got " + req.requestHeaders().get("X-Test"))));
    final HttpResponse response = send(null);
    assertEquals(202, response.getStatusCode());
    assertEquals("got a", new String(response.getBody(), UTF_8));
  }

  @Test
  void basicPreemptiveSendsCredentialsOnTheFirstRequest() throws Exception {
    serveBasic();
    assertEquals(200, send(new HttpAuthentication(BASIC, "user", "pass", true)).getStatusCode());
    // One request shows that the credentials went out on the first request, with no challenge
    // first.
    assertEquals(1, requests.get());
  }

  @Test
  void basicAnswersTheChallenge() throws Exception {
    serveBasic();
    final HttpResponse response = send(new HttpAuthentication(BASIC, "user", "pass", false));
    assertEquals(200, response.getStatusCode());
    assertEquals("welcome", new String(response.getBody(), UTF_8));
    // Two requests: the first without a header gets the 401 challenge, and the second carries the
    // credentials.
    assertEquals(2, requests.get());
  }

  @Test
  void repeatedChallengeEndsWithTheServersLastAnswer() throws Exception {
    serveBasic();
    // The wrong password is refused again. The result is that second 401, not a further retry.
    assertEquals(401, send(new HttpAuthentication(BASIC, "user", "wrong", false)).getStatusCode());
    assertEquals(2, requests.get());
  }

  @Test
  void doHandleWithoutAuthenticationThrows() {
    final AuthenticationHandler handler = new AuthenticationHandler(new ReactorNettyClient(HttpClient.create()),
        new AuthenticationEngine(new HttpAuthentication(BASIC, "user", "pass", false), URI.create("http://h/"), "GET"));
    // Options without an authentication make doHandle throw MuleRuntimeException; the null
    // response and the empty future are never used.
    assertThrows(MuleRuntimeException.class,
                 () -> handler.doHandle(new HttpRequest("GET", URI.create("http://h/"), Map.of()), new HttpRequestOptions(null), null, new CompletableFuture<>()));
  }

  @Test
  void digestAnswersTheChallenge() throws Exception {
    serve((req, res) -> {
      final Map<String, String> d = directives(req.requestHeaders().get("Authorization"));
      if ("auth".equals(d.get("qop")) && "5ccc069c403ebaf9f0171e9517f40e41".equals(d.get("opaque"))
          && expectedDigest(d, req.uri()).equals(d.get("response"))) {
        return res.sendString(Mono.just("welcome"));
      }
      return res.status(401).header("WWW-Authenticate", DIGEST_CHALLENGE).send();
    });
    assertEquals(200, send(new HttpAuthentication(DIGEST, "user", "pass", false)).getStatusCode());
  }

  @Test
  void digestDirectivesFollowTheChallenge() {
    final DigestAuthMessageFactory factory =
        new DigestAuthMessageFactory("user", "pass", URI.create("http://h/p?q=1"), "GET");
    // A challenge without qop follows RFC 2069. Then the reply has no qop, nc or cnonce, and its
    // response hashes only ha1, nonce and ha2.
    final Map<String, String> rfc2069 = directives(factory.secondChallenge("Digest realm=\"r\", nonce=\"n\", opaque=\"o\""));
    assertEquals("o", rfc2069.get("opaque"));
    assertFalse(rfc2069.containsKey("qop") || rfc2069.containsKey("nc") || rfc2069.containsKey("cnonce"));
    assertEquals(expectedDigest(rfc2069, "/p?q=1"), rfc2069.get("response"));

    // With qop "auth-int", A2 ends with the MD5 of the empty body.
    final Map<String, String> authInt = directives(factory.secondChallenge("Digest realm=\"r\", qop=\"auth-int\", nonce=\"n\""));
    assertEquals("auth-int", authInt.get("qop"));
    assertEquals(expectedDigest(authInt, "/p?q=1"), authInt.get("response"));
  }

  @Test
  void ntlmAnswersTheType2Message() throws Exception {
    final Type2Message type2 = new Type2Message(Type2Message.getDefaultFlags(), SERVER_CHALLENGE, "DOMAIN");
    serve((req, res) -> {
      final String authorization = req.requestHeaders().get("Authorization");
      if (authorization == null) {
        return res.status(401).header("WWW-Authenticate", "NTLM").send();
      }
      // Five characters cut the "NTLM " prefix.
      final byte[] message = Base64.decode(authorization.substring(5));
      // The test takes a value of 1 at offset 8 as the Type 1 message; any other message is parsed
      // as Type 3.
      if (message[8] == 1) {
        return res.status(401).header("WWW-Authenticate", "NTLM " + Base64.encode(type2.toByteArray())).send();
      }
      try {
        final Type3Message type3 = new Type3Message(message);
        final byte[] lm = type3.getLMResponse();
        // An LMv2 response is a 16-byte HMAC followed by the 8-byte client challenge. Recomputing
        // it with bytes 16 to 24 must give the same 24 bytes only for the right user, domain and
        // password.
        final byte[] expected =
            Type3Message.getLMv2Response(type2, "DOMAIN", "user", "pass", Arrays.copyOfRange(lm, 16, 24));
        if (type3.getUser().equals("user") && type3.getDomain().equals("DOMAIN")
            && type3.getWorkstation().equals("WS") && Arrays.equals(expected, lm)) {
          return res.sendString(Mono.just("welcome"));
        }
      } catch (Exception e) {
        // answered below as a refusal
      }
      return res.status(401).send();
    });
    assertEquals(200, send(new HttpNtlmAuthentication("user", "pass", "DOMAIN", "WS")).getStatusCode());
    // Three requests: the bare one, the Type 1 message and the Type 3 message.
    assertEquals(3, requests.get());
  }

  @Test
  void ntlmWithoutAChallengeEndsWithTheServersAnswer() throws Exception {
    // The 401 carries no WWW-Authenticate header, so the server never offers NTLM.
    serve((req, res) -> res.status(401).send());
    assertEquals(401, send(new HttpNtlmAuthentication("user", "pass", "DOMAIN", "WS")).getStatusCode());
    // The client makes one more request after the first 401, then returns the second 401 as the
    // result.
    assertEquals(2, requests.get());
  }

  @Test
  void malformedType2SendsNoHeaderAndEndsTheExchange() {
    final AuthenticationEngine engine =
        new AuthenticationEngine(new HttpNtlmAuthentication("user", "pass", "DOMAIN", "WS"), URI.create("http://h/"), "GET");
    // The bare "NTLM" offer yields a header, the Type 1 message.
    assertFalse(engine.getAuthHeaders(challenge("NTLM")).isEmpty());
    // A payload that is not a Type 2 message yields no Authorization header and ends the engine's
    // exchange.
    assertNull(engine.getAuthHeaders(challenge("NTLM " + Base64.encode("not a type 2".getBytes()))).get("Authorization"));
    assertEquals(AuthenticationEngine.Status.FINISHED, engine.getStatus());
  }

  private void serveBasic() {
    // Only this exact header is accepted; anything else, a missing header included, gets 401 with
    // a Basic challenge.
    serve((req, res) -> "Basic dXNlcjpwYXNz".equals(req.requestHeaders().get("Authorization"))
        ? res.sendString(Mono.just("welcome"))
        : res.status(401).header("WWW-Authenticate", "Basic realm=\"test\"").send());
  }

  private void serve(BiFunction<HttpServerRequest, HttpServerResponse, Publisher<Void>> handler) {
    // Port 0 lets the system pick a free port, and send reads it back from server.port().
    server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
      // The count rises before the handler runs, so refused requests are counted too.
      requests.incrementAndGet();
      return handler.apply(req, res);
    }).bindNow();
  }

  private HttpResponse send(HttpAuthentication authentication) throws Exception {
    final HttpRequest request = new HttpRequest("GET", URI.create("http://127.0.0.1:" + server.port() + "/path?q=1"),
                                                Map.of("X-Test", List.of("a")));
    // Each send uses a new client and waits up to 10 seconds for the exchange to end.
    return new ReactorNettyClient(HttpClient.create()).sendAsync(request, new HttpRequestOptions(authentication))
        .get(10, SECONDS);
  }

  private static HttpHeaders challenge(String value) {
    return new DefaultHttpHeaders().add("WWW-Authenticate", value);
  }

  private static Map<String, String> directives(String header) {
    final Map<String, String> directives = new HashMap<>();
    // A value stops at a quote or a comma, so qop="auth,auth-int" comes out as "auth". A null
    // header gives an empty map.
    final Matcher matcher = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header == null ? "" : header);
    while (matcher.find()) {
      directives.put(matcher.group(1), matcher.group(2));
    }
    return directives;
  }

  /**
   * The response that RFC 2617 asks of user "user" with password "pass" for a GET of the uri.
   */
  private static String expectedDigest(Map<String, String> d, String uri) {
    // The realm, nonce, nc, cnonce and qop come from the client's own header, so the random cnonce
    // is checked as the client used it.
    final String ha1 = md5("user:" + d.get("realm") + ":pass");
    // For the "/p?q=1" URI, A2 is "GET:/p?q=1", with ":" and the MD5 of "" appended when qop is
    // "auth-int".
    final String ha2 = md5("GET:" + uri + ("auth-int".equals(d.get("qop")) ? ":" + md5("") : ""));
    return d.get("qop") == null ? md5(ha1 + ":" + d.get("nonce") + ":" + ha2)
        : md5(String.join(":", ha1, d.get("nonce"), d.get("nc"), d.get("cnonce"), d.get("qop"), ha2));
  }

  private static String md5(String value) {
    try {
      // The digest is in lower-case hex, the same form that Realm sends.
      return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(value.getBytes(UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
