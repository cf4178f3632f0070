/*
 * Stand-in for the host runtime's HTTP API: the credentials that a request is sent with.
 */
package org.mule.runtime.http.api.client.auth;

/**
 * This stub is built only through its constructors, without the builder factories such as basic
 * and ntlm that Mule's class offers.
 */
public class HttpAuthentication {

  private final HttpAuthenticationType type;
  private final String username;
  private final String password;
  private final boolean preemptive;

  public HttpAuthentication(HttpAuthenticationType type, String username, String password, boolean preemptive) {
    this.type = type;
    this.username = username;
    this.password = password;
    this.preemptive = preemptive;
  }

  public HttpAuthenticationType getType() {
    return type;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public boolean isPreemptive() {
    return preemptive;
  }

  /**
   * NTLM credentials, which also carry the domain and the workstation.
   */
  public static class HttpNtlmAuthentication extends HttpAuthentication {

    private final String domain;
    private final String workstation;

    public HttpNtlmAuthentication(String username, String password, String domain, String workstation) {
      super(HttpAuthenticationType.NTLM, username, password, false);
      this.domain = domain;
      this.workstation = workstation;
    }

    public String getDomain() {
      return domain;
    }

    public String getWorkstation() {
      return workstation;
    }
  }
}
