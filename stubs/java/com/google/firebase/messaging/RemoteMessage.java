/* Stand-in for Firebase Cloud Messaging's incoming message: its id and its data pairs. */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
  private final String messageId;
  private final Map<String, String> data;

  public RemoteMessage(String messageId, Map<String, String> data) {
    this.messageId = messageId;
    this.data = data;
  }

  public Map<String, String> getData() {
    return data;
  }

  public String getMessageId() {
    return messageId;
  }
}
