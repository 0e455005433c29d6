/*
 * Part of the API stand-in (see ApiStub): message threads and the bulletin board. The store holds
 * "message_threads" (each with its messagable, its messages and read / archived flags) and
 * "community_posts"; thread answers add what the server derives from the messages.
 */
package com.garberen.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class MessagesRoutes {
  private MessagesRoutes() {}

  static void register(ApiStub stub) {
    stub.userField("message_unread_count", () -> {
      int unread = 0;
      for (JsonElement t : stub.array("message_threads")) {
        if (!flag(t.getAsJsonObject(), "archived") && !flag(t.getAsJsonObject(), "is_read")) unread++;
      }
      return new JsonPrimitive(unread);
    });

    stub.route("GET", "message_threads.json", call -> {
      JsonArray threads = new JsonArray();
      for (JsonElement t : stub.array("message_threads")) {
        if (!flag(t.getAsJsonObject(), "archived")) threads.add(answer(t.getAsJsonObject(), "true".equals(call.param("shallow"))));
      }
      return ApiStub.success("message_threads", threads);
    });
    stub.route("GET", "message_threads/{id}.json", call -> {
      JsonObject thread = stub.find("message_threads", call.param("id"));
      return thread == null ? ApiStub.reply(404, "No such conversation.") : ApiStub.success("message_thread", answer(thread, false));
    });
    stub.route("POST", "message_threads/mark_read.json", call -> update(stub, call.param("message_id"), "is_read"));
    stub.route("POST", "message_threads/archive.json", call -> update(stub, call.param("message_id"), "archived"));
    stub.route("POST", "message_threads/reply.json", call -> {
      JsonObject thread = stub.find("message_threads", call.param("message_id"));
      if (thread == null) return ApiStub.reply(404, "No such conversation.");
      return ApiStub.success("message", addMessage(stub, thread, call.param("reply_text")));
    });
    stub.route("POST", "message_threads.json", call -> {
      JsonObject thread = newThread(stub, call.param("subject"), null, null);
      addMessage(stub, thread, call.param("message"));
      return ApiStub.success("message_thread", answer(thread, false));
    });

    stub.route("GET", "community_posts.json", call -> ApiStub.success("community_posts", posts(stub, false)));
    stub.route("GET", "community_posts/mine.json", call -> ApiStub.success("community_posts", posts(stub, true)));
    stub.route("POST", "community_posts.json", call -> {
      JsonObject user = stub.store.getAsJsonObject("user");
      JsonObject post = new JsonObject();
      post.addProperty("id", stub.newId());
      post.add("author_id", user.get("id"));
      post.add("author_name", user.get("display_name"));
      post.add("author_avatar_url", user.get("avatar_url"));
      post.addProperty("title", call.param("title"));
      post.addProperty("description", call.param("description"));
      post.addProperty("photo_url", HomeRoutes.dataUrl(call.param("photo")));
      post.addProperty("created_at", ApiStub.now());
      JsonArray posts = new JsonArray();
      posts.add(post);
      posts.addAll(stub.array("community_posts"));
      stub.store.add("community_posts", posts);
      return ApiStub.success("community_post", post);
    });
    stub.route("POST", "community_posts/{id}/reply.json", call -> {
      JsonObject post = stub.find("community_posts", call.param("id"));
      if (post == null) return ApiStub.reply(404, "No such post.");
      JsonObject thread = threadAbout(stub, "CommunityPost", post.get("id").getAsString());
      if (thread == null) thread = newThread(stub, post.get("title").getAsString(), "CommunityPost", post);
      addMessage(stub, thread, call.param("reply_text"));
      return ApiStub.success("message_thread", answer(thread, false));
    });
    stub.route("POST", "maintenance_requests/{id}/reply.json", call -> {
      JsonObject request = stub.find("maintenance_requests", call.param("id"));
      if (request == null) return ApiStub.reply(404, "No such maintenance request.");
      String threadId = str(request, "message_thread_id");
      JsonObject thread = threadId == null ? null : stub.find("message_threads", threadId);
      if (thread == null) {
        thread = newThread(stub, request.get("summary").getAsString(), "MaintenanceRequest", request);
        request.addProperty("message_thread_id", thread.get("id").getAsString());
      }
      addMessage(stub, thread, call.param("reply_text"));
      return ApiStub.success("message_thread", answer(thread, false));
    });
  }

  private static boolean flag(JsonObject o, String name) {
    return o.has(name) && o.get(name).getAsBoolean();
  }

  private static String str(JsonObject o, String name) {
    JsonElement value = o.get(name);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }

  private static Object update(ApiStub stub, String id, String flag) {
    JsonObject thread = stub.find("message_threads", id);
    if (thread == null) return ApiStub.reply(404, "No such conversation.");
    thread.addProperty(flag, true);
    return ApiStub.success(null, null);
  }

  /** The thread as the API gives it: its first message's id, count, preview and time; messages unless shallow. */
  private static JsonObject answer(JsonObject thread, boolean shallow) {
    JsonObject out = thread.deepCopy();
    out.remove("archived");
    JsonArray messages = thread.getAsJsonArray("messages");
    out.add("parent_message_id", thread.get("id"));
    out.addProperty("message_count", messages.size());
    if (messages.size() > 0) {
      JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
      out.add("latest_message_preview", last.get("text"));
      out.add("updated_at", last.get("created_at"));
    }
    if (shallow) out.remove("messages");
    return out;
  }

  private static JsonObject threadAbout(ApiStub stub, String type, String id) {
    for (JsonElement t : stub.array("message_threads")) {
      JsonObject thread = t.getAsJsonObject();
      if (type.equals(str(thread, "messagable_type")) && !flag(thread, "archived")
          && id.equals(thread.getAsJsonObject("messagable").get("id").getAsString())) {
        return thread;
      }
    }
    return null;
  }

  private static JsonObject newThread(ApiStub stub, String subject, String type, JsonObject messagable) {
    JsonObject thread = new JsonObject();
    thread.addProperty("id", stub.newId());
    thread.addProperty("subject", subject);
    thread.add("messagable_type", type == null ? null : new JsonPrimitive(type));
    thread.add("related_type", type == null ? null : new JsonPrimitive(type));
    thread.add("messagable", messagable == null ? null : messagable.deepCopy());
    thread.addProperty("reply_enabled", true);
    thread.addProperty("is_read", true);
    thread.add("messages", new JsonArray());
    stub.array("message_threads").add(thread);
    return thread;
  }

  private static JsonObject addMessage(ApiStub stub, JsonObject thread, String text) {
    JsonObject message = new JsonObject();
    message.addProperty("id", stub.newId());
    message.addProperty("text", text);
    message.addProperty("from_me", true);
    message.addProperty("created_at", ApiStub.now());
    thread.getAsJsonArray("messages").add(message);
    return message;
  }

  /** Posts, newest first as stored; each with the subject of the user's conversation about it. */
  private static JsonArray posts(ApiStub stub, boolean mine) {
    String me = stub.store.getAsJsonObject("user").get("id").getAsString();
    JsonArray posts = new JsonArray();
    for (JsonElement p : stub.array("community_posts")) {
      JsonObject post = p.getAsJsonObject().deepCopy();
      if (mine && !me.equals(post.get("author_id").getAsString())) continue;
      JsonObject thread = threadAbout(stub, "CommunityPost", post.get("id").getAsString());
      post.add("subject", thread == null ? null : thread.get("subject"));
      posts.add(post);
    }
    return posts;
  }
}
