/*
 * Stand-in for the host runtime's API: a message shown to the user.
 */
package org.mule.runtime.api.i18n;

public class I18nMessage {

  private final String message;

  public I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
