package org.mule.service.http.netty.impl.client.auth;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for the values that the Authorization headers carry.
 */
public class AuthUtils {

  /**
   * Returns the digest-uri for the request: the whole URI when useAbsoluteURI, else its raw path ("/" when empty) and, unless
   * omitQuery or there is none, "?" and its raw query.
   */
  public static String computeRealmURI(URI uri, boolean useAbsoluteURI, boolean omitQuery) {
    if (useAbsoluteURI) {
      return uri.toString();
    }
    final String path = StringUtils.isEmpty(uri.getRawPath()) ? "/" : uri.getRawPath();
    return omitQuery || uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
  }
}
