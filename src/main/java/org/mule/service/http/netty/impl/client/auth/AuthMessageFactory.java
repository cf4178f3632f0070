/*
 * Defines the per-scheme hooks for AuthenticationEngine: serverAskingForChallenge and
 * firstChallenge drive its first step, while serverNeedsExtraChallenge and secondChallenge drive
 * its second.
 */
package org.mule.service.http.netty.impl.client.auth;

import java.io.IOException;
import java.security.GeneralSecurityException;

public abstract class AuthMessageFactory {

  protected abstract String firstChallenge(String authHeader);

  protected abstract String secondChallenge(String authHeader) throws GeneralSecurityException, IOException;

  protected abstract boolean serverNeedsExtraChallenge(String authHeader);

  protected abstract boolean serverAskingForChallenge(String authHeader);
}
