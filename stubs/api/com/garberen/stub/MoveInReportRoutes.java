/* Part of the API stand-in (see ApiStub). */
package com.garberen.stub;

final class MoveInReportRoutes {
  private MoveInReportRoutes() {}

  static void register(ApiStub stub) {
  }
}
