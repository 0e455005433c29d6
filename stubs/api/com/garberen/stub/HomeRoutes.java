/* Part of the API stand-in (see ApiStub). */
package com.garberen.stub;

final class HomeRoutes {
  private HomeRoutes() {}

  static void register(ApiStub stub) {
  }
}
