/*
 * Stand-in for the host runtime's API: an unchecked exception made from a message.
 */
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleRuntimeException extends RuntimeException {

  public MuleRuntimeException(I18nMessage message) {
    super(message.getMessage());
  }
}
