/*
 * Builds NTLM Authorization header values with jcifs. The first value is a Type 1 message built
 * only from the domain and workstation. The second decodes the server's Type 2 message from its
 * header and answers it with a Type 3 message made from the credentials. Two predicates sort a
 * server header: a bare "NTLM" offer, or "NTLM " followed by a message. Every value this class
 * produces starts with "NTLM ".
 */
package org.mule.service.http.netty.impl.client.auth.ntlm;

import java.io.IOException;

import org.mule.service.http.netty.impl.client.auth.AuthMessageFactory;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.util.Base64;

/**
 * Generates Authorization headers for NTLM: the Type 1 message when the server offers NTLM, then the Type 3 message that
 * answers the server's Type 2.
 */
public class NtlmMessageFactory extends AuthMessageFactory {

  /**
   * The scheme token is compared both bare and with its trailing space, since the two forms mean
   * different steps of the exchange.
   */
  private static final String NTLM = "NTLM";
  private static final String NTLM_PREFIX = NTLM + " ";

  private final String domain;
  private final String workstation;
  private final String username;
  private final String password;

  public NtlmMessageFactory(String domain, String workstation, String username, String password) {
    this.domain = domain;
    this.workstation = workstation;
    this.username = username;
    this.password = password;
  }

  @Override
  protected String firstChallenge(String authHeader) {
    // The header argument is not read; the Type 1 message depends only on the configured domain
    // and workstation and jcifs' default flags.
    final Type1Message type1 = new Type1Message(Type1Message.getDefaultFlags(), domain, workstation);
    return NTLM_PREFIX + Base64.encode(type1.toByteArray());
  }

  /**
   * A Type 2 message that does not parse throws IOException.
   */
  @Override
  protected String secondChallenge(String authHeader) throws IOException {
    // The header must start with the "NTLM " prefix, because its first five characters are cut off
    // before the Base64 decoding.
    final Type2Message type2 = new Type2Message(Base64.decode(authHeader.substring(NTLM_PREFIX.length()).trim()));
    final Type3Message type3 =
        new Type3Message(type2, password, domain, username, workstation, Type3Message.getDefaultFlags(type2));
    return NTLM_PREFIX + Base64.encode(type3.toByteArray());
  }

  @Override
  protected boolean serverNeedsExtraChallenge(String authHeader) {
    // A header of "NTLM " with only trailing spaces also passes this check, and it passes
    // serverAskingForChallenge too once trimmed.
    return authHeader.startsWith(NTLM_PREFIX);
  }

  @Override
  protected boolean serverAskingForChallenge(String authHeader) {
    // Trimming lets "NTLM" with surrounding spaces count as the bare offer; "ntlm" does not, since
    // equals is case-sensitive.
    return NTLM.equals(authHeader.trim());
  }
}
