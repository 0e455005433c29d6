/* Part of the API stand-in (see ApiStub): the signed-in user. */
package com.garberen.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;
import java.util.function.Supplier;

final class CoreRoutes {
  private CoreRoutes() {}

  static void register(ApiStub stub) {
    // My Unit's lists, as the store holds them now
    for (String list : new String[] {"visitors", "authorized_entrants", "packages", "user_rentables",
        "maintenance_requests", "maintenance_reviews"}) {
      stub.userField(list, () -> stub.array(list));
    }
    stub.route("GET", "users/current.json", call -> {
      JsonObject user = stub.store.getAsJsonObject("user").deepCopy();
      for (Map.Entry<String, Supplier<JsonElement>> field : stub.userFields.entrySet()) {
        user.add(field.getKey(), field.getValue().get());
      }
      return user;
    });
  }
}
