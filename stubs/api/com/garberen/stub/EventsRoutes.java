/* Part of the API stand-in (see ApiStub): event calendars and RSVPs, deals, surveys. */
package com.garberen.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class EventsRoutes {
  private EventsRoutes() {}

  static void register(ApiStub stub) {
    stub.route("GET", "event_calendars/{id}", call -> {
      JsonObject calendar = stub.find("event_calendars", call.param("id"));
      return calendar == null ? ApiStub.reply(404, "No such event calendar.") : ApiStub.success("event_calendar", calendar);
    });
    stub.route("POST", "events/{id}/create_rsvp", call -> {
      JsonObject event = event(stub, call.param("id"));
      if (event == null) return ApiStub.reply(404, "No such event.");
      event.addProperty("rsvped", true);
      event.addProperty("rsvp_guest_option_id", formField(call, "guest_option_id"));
      return ApiStub.reply(200, "You are attending.");
    });
    stub.route("DELETE", "events/{id}/destroy_rsvp", call -> {
      JsonObject event = event(stub, call.param("id"));
      if (event == null) return ApiStub.reply(404, "No such event.");
      event.addProperty("rsvped", false);
      event.remove("rsvp_guest_option_id");
      return ApiStub.reply(200, "Your RSVP is cancelled.");
    });

    stub.route("GET", "deals.json", call -> {
      JsonObject body = ApiStub.success("deals", stub.array("deals"));
      body.add("categories", stub.array("deal_categories"));
      return body;
    });

    stub.route("GET", "surveys/{id}", call -> {
      JsonObject survey = stub.find("surveys", call.param("id"));
      return survey == null ? ApiStub.reply(404, "No such survey.") : ApiStub.success("survey", survey);
    });
    stub.route("POST", "surveys/{id}/submit", call -> {
      JsonObject survey = stub.find("surveys", call.param("id"));
      if (survey == null) return ApiStub.reply(404, "No such survey.");
      if (!call.body.has("answers")) return ApiStub.reply(422, "Answers are missing.");
      survey.add("answers", call.body.get("answers"));
      survey.addProperty("answered", true);
      return ApiStub.reply(200, "Thank you for your answers.");
    });
    // The survey card: the first survey not answered yet, or null
    stub.userField("survey", () -> {
      for (JsonElement element : stub.array("surveys")) {
        JsonObject survey = element.getAsJsonObject();
        if (survey.get("answered").getAsBoolean()) continue;
        JsonObject card = new JsonObject();
        card.add("name", survey.get("name"));
        card.add("expires_on", survey.get("expires_on"));
        card.add("survey_id", survey.get("id"));
        return card;
      }
      return JsonNull.INSTANCE;
    });
  }

  private static JsonObject event(ApiStub stub, String id) {
    for (JsonElement calendar : stub.array("event_calendars")) {
      for (JsonElement event : calendar.getAsJsonObject().getAsJsonArray("events")) {
        if (event.getAsJsonObject().get("id").getAsString().equals(id)) return event.getAsJsonObject();
      }
    }
    return null;
  }

  /** A field of a form-encoded body, or null. */
  private static String formField(ApiStub.Call call, String name) {
    try {
      for (String pair : new String(call.rawBody, StandardCharsets.UTF_8).split("&")) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2 && URLDecoder.decode(kv[0], "UTF-8").equals(name)) return URLDecoder.decode(kv[1], "UTF-8");
      }
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
    return null;
  }
}
