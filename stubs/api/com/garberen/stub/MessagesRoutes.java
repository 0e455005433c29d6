/* Part of the API stand-in (see ApiStub). */
package com.garberen.stub;

final class MessagesRoutes {
  private MessagesRoutes() {}

  static void register(ApiStub stub) {
  }
}
