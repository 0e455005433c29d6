/* Part of the API stand-in (see ApiStub). */
package com.garberen.stub;

final class ReservationsRoutes {
  private ReservationsRoutes() {}

  static void register(ApiStub stub) {
  }
}
