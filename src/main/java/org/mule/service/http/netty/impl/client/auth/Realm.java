package org.mule.service.http.netty.impl.client.auth;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * The values of a Digest exchange: the configured credentials and, for each request, the server's challenge, from which it
 * computes the response directive of RFC 2617.
 */
public class Realm {

  private static final String MD5 = "MD5";
  // One request is sent for each nonce, so the nonce count is always the first.
  private static final String NC = "00000001";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final String username;
  private final String password;
  private final String realmName;
  private final String nonce;
  private final String qop;
  private final String opaque;
  private final String algorithm;
  private final URI uri;
  private final String methodName;
  private final String cnonce;

  public Realm(String username, String password, URI uri) {
    this(username, password, null, null, null, null, MD5, uri, null);
  }

  private Realm(String username, String password, String realmName, String nonce, String qop, String opaque,
                String algorithm, URI uri, String methodName) {
    this.username = username;
    this.password = password;
    this.realmName = realmName;
    this.nonce = nonce;
    this.qop = qop;
    this.opaque = opaque;
    this.algorithm = algorithm;
    this.uri = uri;
    this.methodName = methodName;
    final byte[] cnonceBytes = new byte[16];
    RANDOM.nextBytes(cnonceBytes);
    this.cnonce = HexFormat.of().formatHex(cnonceBytes);
  }

  /**
   * The request realm when no challenge has come yet: realm name, nonce, qop and opaque stay null.
   */
  public static Realm newRealm(Realm base, URI uri, String methodName) {
    return newRealm(base, null, null, null, null, null, uri, methodName);
  }

  /**
   * The request realm from a parsed challenge. A null algorithm keeps the base's.
   */
  public static Realm newRealm(Realm base, String realmName, String nonce, String qop, String opaque, String algorithm,
                               URI uri, String methodName) {
    return new Realm(base.username, base.password, realmName, nonce, qop, opaque,
                     algorithm == null ? base.algorithm : algorithm, uri, methodName);
  }

  public String getRealmName() {
    return realmName;
  }

  public String getNonce() {
    return nonce;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getOpaque() {
    return opaque;
  }

  public String getQop() {
    return qop;
  }

  public String getNc() {
    return NC;
  }

  public String getCnonce() {
    return cnonce;
  }

  /**
   * RFC 2617 section 3.2.2.1, in lower-case hex. The digest-uri is the one that the header sends, and the body of auth-int is
   * empty since the client sends none.
   */
  public String getResponse() {
    String ha1 = md5(username + ":" + realmName + ":" + password);
    if ("MD5-sess".equalsIgnoreCase(algorithm)) {
      ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
    }
    String a2 = methodName + ":" + AuthUtils.computeRealmURI(uri, false, false);
    if ("auth-int".equals(qop)) {
      a2 += ":" + md5("");
    }
    final String ha2 = md5(a2);
    if (qop == null) {
      return md5(ha1 + ":" + nonce + ":" + ha2);
    }
    return md5(ha1 + ":" + nonce + ":" + NC + ":" + cnonce + ":" + qop + ":" + ha2);
  }

  private static String md5(String value) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance(MD5).digest(value.getBytes(UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
