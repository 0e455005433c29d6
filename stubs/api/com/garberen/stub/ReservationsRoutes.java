/* Part of the API stand-in (see ApiStub): reservable spaces, rentables and reservations. */
package com.garberen.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class ReservationsRoutes {
  private ReservationsRoutes() {}

  static void register(ApiStub stub) {
    stub.userField("reservations", () -> where(stub, "user_id", userId(stub)));
    stub.route("GET", "reservable_spaces.json", call -> ApiStub.success("reservable_spaces", stub.array("reservable_spaces")));
    stub.route("GET", "rentables.json", call -> ApiStub.success("rentables", stub.array("rentables")));
    stub.route("GET", "reservations.json", call ->
        ApiStub.success("reservations", where(stub, "reservable_space_id", call.param("reservable_space_id"))));
    // Times arrive as epoch milliseconds in strings
    stub.route("POST", "reservations.json", call -> {
      JsonObject r = call.body.getAsJsonObject("reservation");
      return book(stub, r.get("reservable_space_id").getAsString(), false,
          Long.parseLong(r.get("starts_at").getAsString()), Long.parseLong(r.get("ends_at").getAsString()));
    });
    // One date a night, in Gson's default date form: the stay runs from noon of the first night
    // to noon of the day after the last
    stub.route("POST", "reservations/create_overnight", call -> {
      JsonObject r = call.body.getAsJsonObject("reservation");
      long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
      for (JsonElement date : r.getAsJsonArray("dates")) {
        long night = new Gson().fromJson(date, Date.class).getTime();
        first = Math.min(first, night);
        last = Math.max(last, night);
      }
      if (first > last) return ApiStub.reply(422, "Choose at least one night.");
      return book(stub, r.get("reservable_space_id").getAsString(), true, noon(first, 0), noon(last, 1));
    });
  }

  private static long noon(long day, int plusDays) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(day);
    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + plusDays, 12, 0, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  private static String userId(ApiStub stub) {
    return stub.store.getAsJsonObject("user").get("id").getAsString();
  }

  private static JsonArray where(ApiStub stub, String key, String value) {
    JsonArray found = new JsonArray();
    for (JsonElement r : stub.array("reservations")) {
      if (r.getAsJsonObject().get(key).getAsString().equals(value)) found.add(r);
    }
    return found;
  }

  /** Adds the signed-in user's reservation unless it overlaps another one of the space. */
  private static Object book(ApiStub stub, String spaceId, boolean overnight, long start, long end) {
    JsonObject space = stub.find("reservable_spaces", spaceId);
    if (space == null) return ApiStub.reply(404, "No such space.");
    for (JsonElement e : where(stub, "reservable_space_id", spaceId)) {
      JsonObject other = e.getAsJsonObject();
      if (start < millis(other.get("ends_at")) && end > millis(other.get("starts_at"))) {
        return ApiStub.reply(422, "This time overlaps another reservation.");
      }
    }
    JsonObject r = new JsonObject();
    r.addProperty("id", stub.newId());
    r.addProperty("user_id", userId(stub));
    r.addProperty("reservable_space_id", spaceId);
    r.addProperty("reservable_space_name", space.get("name").getAsString());
    r.addProperty("overnight", overnight);
    r.addProperty("starts_at", ApiStub.iso(new Date(start)));
    r.addProperty("ends_at", ApiStub.iso(new Date(end)));
    stub.array("reservations").add(r);
    return ApiStub.success("reservation", r);
  }

  private static long millis(JsonElement iso) {
    try {
      return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(iso.getAsString()).getTime();
    } catch (ParseException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
