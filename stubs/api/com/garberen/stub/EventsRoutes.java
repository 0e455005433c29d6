/* Part of the API stand-in (see ApiStub). */
package com.garberen.stub;

final class EventsRoutes {
  private EventsRoutes() {}

  static void register(ApiStub stub) {
  }
}
