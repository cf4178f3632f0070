/*
 * Builds Digest Authorization values, with both steps going through computeDigestHeader. It reads
 * realm, nonce, opaque, algorithm and qop from the WWW-Authenticate value via
 * buildRealmFromAuthHeader, or derives a realm from the stored one on a blank value, and Realm
 * supplies the response, nc and cnonce. serverAskingForChallenge is always true, so the engine's
 * first step always builds a header, while the second step builds one only when a challenge value
 * is present.
 */
package org.mule.service.http.netty.impl.client.auth;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * Generates Authorization headers for the digest challenges.
 * </p>
 */
public class DigestAuthMessageFactory extends AuthMessageFactory {

  private final String username;
  private final String password;
  /**
   * Base realm from the credentials and URI; every header derives a per-request Realm from it
   * rather than changing it.
   */
  private final Realm realm;
  private final URI uri;
  private final String methodName;

  public DigestAuthMessageFactory(String username, String password, URI uri, String methodName) {
    this.username = username;
    this.password = password;
    this.realm = new Realm(username, password, uri);
    this.uri = uri;
    this.methodName = methodName;
  }

  @Override
  protected String firstChallenge(String wwwAuthenticateHeader) {
    return computeDigestHeader(wwwAuthenticateHeader);
  }

  @Override
  protected String secondChallenge(String wwwAuthenticateHeader) {
    return computeDigestHeader(wwwAuthenticateHeader);
  }

  @Override
  protected boolean serverNeedsExtraChallenge(String wwwAuthenticateHeader) {
    // A null challenge on the second step means no second header is built and the exchange ends.
    return wwwAuthenticateHeader != null;
  }

  @Override
  protected boolean serverAskingForChallenge(String wwwAuthenticateHeader) {
    return true;
  }

  private String computeDigestHeader(String wwwAuthHeader) {
    Realm reqRealm;
    if (StringUtils.isBlank(wwwAuthHeader)) {
      reqRealm = Realm.newRealm(realm, uri, methodName);
    } else {
      reqRealm = buildRealmFromAuthHeader(wwwAuthHeader, uri, methodName);
    }

    final String realmUri = AuthUtils.computeRealmURI(uri, false, false);
    final StringBuilder builder = new StringBuilder().append("Digest ");
    builder.append(String.format("username=\"%s\",", username));
    builder.append(String.format("realm=\"%s\",", reqRealm.getRealmName()));
    builder.append(String.format("nonce=\"%s\",", reqRealm.getNonce()));
    builder.append(String.format("uri=\"%s\",", realmUri));
    // The algorithm is only sent when the configured realm has one
    if (!StringUtils.isBlank(realm.getAlgorithm())) {
      builder.append(String.format("algorithm=\"%s\",", reqRealm.getAlgorithm()));
    }
    builder.append(String.format("response=\"%s\",", reqRealm.getResponse()));
    if (reqRealm.getOpaque() != null) {
      builder.append(String.format("opaque=\"%s\",", reqRealm.getOpaque()));
    }
    // nc and cnonce are sent only together with qop.
    if (reqRealm.getQop() != null) {
      builder.append(String.format("qop=\"%s\",", reqRealm.getQop()));
      builder.append(String.format("nc=\"%s\",", reqRealm.getNc()));
      builder.append(String.format("cnonce=\"%s\",", reqRealm.getCnonce()));
    }
    final String digestStringWithTrailingComma = builder.toString();
    // Every directive ends with a comma, so the last character is cut, e.g. 'Digest
    // username="u",realm="r",' becomes 'Digest username="u",realm="r"'.
    return digestStringWithTrailingComma.substring(0, digestStringWithTrailingComma.length() - 1);
  }

  /**
   * Parse the authentication header and return a Realm instance with enough information to compute the digest response
   */
  public Realm buildRealmFromAuthHeader(final String headerLine, final URI uri, final String methodName) {
    final String realmName = getTokenValue(headerLine, "realm");
    final String nonce = getTokenValue(headerLine, "nonce");
    final String opaque = getTokenValue(headerLine, "opaque");
    String algorithm = null;
    // The algorithm is read only from challenges that carry a nonce.
    if (!StringUtils.isBlank(nonce)) {
      algorithm = getTokenValue(headerLine, "algorithm");
    }


    // Stays null when the challenge has no qop; otherwise only auth or auth-int survives parseQop.
    String rawQop = getTokenValue(headerLine, "qop");
    String qop = rawQop;
    if (rawQop != null) {
      qop = parseQop(rawQop);
    }

    return Realm
        .newRealm(realm, realmName, nonce, qop, opaque, algorithm, uri, methodName);
  }

  /**
   * Finds the first occurrence of the token anywhere in the line, skips it and the '=' after it,
   * reads up to the next comma or the end, then strips one trailing and one leading quote. A match
   * at position 0 counts as absent. Example: for 'Digest realm="r", nonce="n"' and "nonce", the
   * match is at 18, reading starts at 24, no comma follows, so '"n"' becomes n.
   */
  private static String getTokenValue(final String headerLine, final String token) {
    if (headerLine == null) {
      return null;
    }
    int match = headerLine.indexOf(token);
    if (match <= 0) {
      return null;
    }
    match += token.length() + 1;
    final int trailingComa = headerLine.indexOf(',', match);
    String value = headerLine.substring(match, (trailingComa > 0) ? trailingComa : headerLine.length());
    value = (value.length() > 0 && value.charAt(value.length() - 1) == '"') ? value.substring(0, value.length() - 1) : value;
    return value.charAt(0) == '"' ? value.substring(1) : value;
  }

  /**
   * Picks auth if offered, else auth-int, else null; e.g. "auth-int, auth" yields auth after
   * trimming.
   */
  private static String parseQop(final String rawQop) {
    final String[] rawServerSupportedQops = rawQop.split(",");
    final String[] serverSupportedQops = new String[rawServerSupportedQops.length];
    // RFC2617#section-3.2.1:
    // The values of the opaque and qop directives are obtained from the
    // server unchanged.
    for (int i = 0; i < rawServerSupportedQops.length; i++) {
      serverSupportedQops[i] = rawServerSupportedQops[i].trim();
    }

    // prefer auth over auth-int
    for (String qop : serverSupportedQops) {
      if ("auth".equals(qop)) {
        return qop;
      }
    }

    for (String qop : serverSupportedQops) {
      if ("auth-int".equals(qop)) {
        return qop;
      }
    }

    // Null leaves qop, nc and cnonce out of the header.
    return null;
  }
}
