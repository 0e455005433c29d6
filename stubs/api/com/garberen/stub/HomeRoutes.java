/*
 * Part of the API stand-in (see ApiStub): My Unit's deletes and the forms of the action button and
 * of Settings. What they create or change is what users/current.json lists next time.
 */
package com.garberen.stub;

import com.google.gson.JsonObject;

final class HomeRoutes {
  private HomeRoutes() {}

  static void register(ApiStub stub) {
    for (String list : new String[] {"visitors", "authorized_entrants", "reservations"}) {
      stub.route("DELETE", list + "/{id}.json", call -> stub.remove(list, call.param("id"))
          ? ApiStub.success(null, null) : ApiStub.reply(404, "Not found."));
    }
    stub.route("POST", "visitors.json", call -> create(stub, "visitors", call, "name"));
    stub.route("POST", "authorized_entrants.json", call -> create(stub, "authorized_entrants", call,
        "name", "company", "entry_dates"));
    stub.route("POST", "maintenance_requests.json", call -> {
      Object created = create(stub, "maintenance_requests", call, "summary");
      if (created instanceof JsonObject) {
        JsonObject request = ((JsonObject) created).getAsJsonObject("maintenance_request");
        request.addProperty("status", "new");
        request.addProperty("created_at", ApiStub.now());
        request.addProperty("image_url", dataUrl(call.param("photo")));
      }
      return created;
    });
    stub.route("POST", "feedback.json", call -> create(stub, "feedback", call, "feedback"));
    stub.route("POST", "users/notification_settings.json", call -> {
      user(stub).addProperty("push_notifications", Boolean.parseBoolean(call.param("push_notifications")));
      return ApiStub.success(null, null);
    });
    stub.route("POST", "users/photo.json", call -> {
      String url = dataUrl(call.param("photo"));
      if (url == null) return ApiStub.reply(422, "A photo is required.");
      user(stub).addProperty("avatar_url", url);
      return ApiStub.success("avatar_url", user(stub).get("avatar_url"));
    });
    // a submitted or dismissed review leaves the list; a submitted one keeps its answer
    stub.route("POST", "maintenance_reviews/{id}/submit.json", call -> {
      JsonObject review = stub.find("maintenance_reviews", call.param("id"));
      if (review == null) return ApiStub.reply(404, "Not found.");
      stub.remove("maintenance_reviews", review.get("id").getAsString());
      review.addProperty("rating", call.param("rating"));
      review.addProperty("feedback", call.param("feedback"));
      stub.array("submitted_maintenance_reviews").add(review);
      return ApiStub.success(null, null);
    });
    stub.route("POST", "maintenance_reviews/{id}/dismiss.json", call -> stub.remove("maintenance_reviews",
        call.param("id")) ? ApiStub.success(null, null) : ApiStub.reply(404, "Not found."));
  }

  /** Adds an item with the given fields to the list; the first field is required. */
  private static Object create(ApiStub stub, String list, ApiStub.Call call, String... fields) {
    String first = call.param(fields[0]);
    if (first == null || first.trim().isEmpty()) return ApiStub.reply(422, fields[0] + " is required.");
    JsonObject item = new JsonObject();
    item.addProperty("id", stub.newId());
    for (String field : fields) item.addProperty(field, call.param(field));
    stub.array(list).add(item);
    return ApiStub.success(list.replaceAll("s$", ""), item);
  }

  private static JsonObject user(ApiStub stub) {
    return stub.store.getAsJsonObject("user");
  }

  /** The photo the app sends (base64 JPEG) as a URL the app's image loader can show; null for none. */
  static String dataUrl(String photo) {
    return photo == null || photo.isEmpty() ? null : "data:image/jpeg;base64," + photo.replaceAll("\\s", "");
  }
}
