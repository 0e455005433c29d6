/* Part of the API stand-in (see ApiStub): the lease renewal and the move-in report. */
package com.garberen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

final class MoveInReportRoutes {
  private MoveInReportRoutes() {}

  static void register(ApiStub stub) {
    stub.userField("lease_renewal", () -> stored(stub, "lease_renewal"));
    stub.userField("move_in_report", () -> stored(stub, "move_in_report"));

    stub.route("GET", "lease_renewals/agreement_webview", call -> {
      JsonObject term = term(stub, call.param("id"));
      if (term == null) return ApiStub.reply(404, "No such lease term.");
      return "<html><body><h1>Lease renewal agreement</h1><p>"
          + stub.store.getAsJsonObject("user").get("name").getAsString() + " renews for "
          + term.get("label").getAsString() + ".</p></body></html>";
    });
    stub.route("POST", "lease_renewals/finalize", call -> {
      if (term(stub, call.param("lease_term_option_id")) == null) return ApiStub.reply(404, "No such lease term.");
      if (call.rawBody.length == 0) return ApiStub.reply(422, "The signature is missing.");
      stub.store.add("lease_renewal", JsonNull.INSTANCE);
      return ApiStub.reply(200, "Your lease renewal has been submitted.");
    });

    stub.route("GET", "move_in_reports/{id}", call -> {
      JsonObject report = report(stub, call.param("id"));
      return report == null ? ApiStub.reply(404, "No such report.") : ApiStub.success("move_in_report", report);
    });
    stub.route("POST", "move_in_reports/{id}/finalize", call -> {
      JsonObject report = report(stub, call.param("id"));
      if (report == null) return ApiStub.reply(404, "No such report.");
      if (call.rawBody.length == 0) return ApiStub.reply(422, "The signature is missing.");
      report.addProperty("is_complete", true);
      return ApiStub.reply(200, "Your move-in report has been submitted.");
    });
    for (String action : new String[] {"complete", "save", "duplicate", "skip"}) {
      stub.route("POST", "move_in_report_rooms/{id}/" + action, call -> {
        JsonObject report = report(stub, null);
        JsonObject room = report == null ? null : byId(report.getAsJsonArray("rooms"), call.param("id"));
        if (room == null) return ApiStub.reply(404, "No such room.");
        JsonElement sent = call.body.get("move_in_report_items");
        if (sent != null) {
          for (JsonElement element : sent.getAsJsonArray()) {
            JsonObject item = byId(room.getAsJsonArray("items"), element.getAsJsonObject().get("id").getAsString());
            if (item == null) continue;
            JsonElement notes = element.getAsJsonObject().get("issue_text");
            item.add("notes", notes == null ? JsonNull.INSTANCE : notes);
            item.add("checked", element.getAsJsonObject().get("has_issue"));
          }
        }
        if (action.equals("skip")) {
          room.addProperty("skipped", true);
        } else if (!action.equals("save")) {
          room.addProperty("complete", true);
          room.addProperty("skipped", false);
        }
        if (action.equals("duplicate")) {
          // Another room like it, empty, right after it
          JsonObject copy = room.deepCopy();
          copy.addProperty("id", stub.newId());
          copy.addProperty("complete", false);
          for (JsonElement element : copy.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            item.addProperty("id", stub.newId());
            item.add("notes", JsonNull.INSTANCE);
            item.addProperty("checked", false);
            item.add("photos", new JsonArray());
          }
          JsonArray rooms = new JsonArray();
          for (JsonElement element : report.getAsJsonArray("rooms")) {
            rooms.add(element);
            if (element == room) rooms.add(copy);
          }
          report.add("rooms", rooms);
        }
        return ApiStub.success("move_in_report", report);
      });
    }
    stub.route("POST", "move_in_report_items/{item}/add_attachment/{attachment}", call -> {
      JsonObject item = item(stub, call.param("item"));
      if (item == null) return ApiStub.reply(404, "No such item.");
      if (call.rawBody.length == 0) return ApiStub.reply(422, "The photo is missing.");
      JsonObject photo = new JsonObject();
      photo.addProperty("id", call.param("attachment"));
      photo.add("url", JsonNull.INSTANCE); // the stand-in keeps no files
      item.getAsJsonArray("photos").add(photo);
      return ApiStub.success("move_in_report", report(stub, null));
    });
    stub.route("DELETE", "move_in_report_items/{item}/remove_attachment/{attachment}", call -> {
      JsonObject item = item(stub, call.param("item"));
      JsonObject photo = item == null ? null : byId(item.getAsJsonArray("photos"), call.param("attachment"));
      if (photo == null) return ApiStub.reply(404, "No such photo.");
      item.getAsJsonArray("photos").remove(photo);
      return ApiStub.success("move_in_report", report(stub, null));
    });
  }

  private static JsonElement stored(ApiStub stub, String key) {
    return stub.store.has(key) ? stub.store.get(key) : JsonNull.INSTANCE;
  }

  private static JsonObject byId(JsonArray array, String id) {
    for (JsonElement element : array) {
      if (element.getAsJsonObject().get("id").getAsString().equals(id)) return element.getAsJsonObject();
    }
    return null;
  }

  /** The user's open renewal's term of that id, or null. */
  private static JsonObject term(ApiStub stub, String id) {
    JsonElement renewal = stored(stub, "lease_renewal");
    return renewal.isJsonNull() ? null : byId(renewal.getAsJsonObject().getAsJsonArray("term_options"), id);
  }

  /** The user's report (of that id, when one is given), or null. */
  private static JsonObject report(ApiStub stub, String id) {
    JsonElement report = stored(stub, "move_in_report");
    if (report.isJsonNull() || id != null && !id.equals(report.getAsJsonObject().get("id").getAsString())) return null;
    return report.getAsJsonObject();
  }

  private static JsonObject item(ApiStub stub, String id) {
    JsonObject report = report(stub, null);
    if (report == null) return null;
    for (JsonElement room : report.getAsJsonArray("rooms")) {
      JsonObject item = byId(room.getAsJsonObject().getAsJsonArray("items"), id);
      if (item != null) return item;
    }
    return null;
  }
}
