/*
 * Stand-in for the host runtime's HTTP API: the authentication schemes that the client offers.
 */
package org.mule.runtime.http.api.client.auth;

public enum HttpAuthenticationType {
  BASIC, DIGEST, NTLM
}
