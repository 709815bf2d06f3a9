package com.bravevel.effect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One event reported by a game. */
public final class BravevelGameEvent {
  public final String eventName;
  public final String gameName;
  public final long sequence;
  public final Map data;

  /**
   * data must not be null, because Collections.unmodifiableMap rejects null. The wrapper is a
   * view, so later changes to the passed map still show through.
   */
  public BravevelGameEvent(String eventName, String gameName, long sequence, Map data) {
    this.eventName = eventName;
    this.gameName = gameName;
    this.sequence = sequence;
    this.data = Collections.unmodifiableMap(data);
  }

  /** Event name. */
  public String getEvent() {
    return eventName;
  }

  /** Game that produced the event. */
  public String getGame() {
    return gameName;
  }

  /** Sequence number of the event. */
  public long getSequence() {
    return sequence;
  }

  /** Event payload. Empty for events without a payload. */
  public Map<String, Object> getData() {
    return data;
  }

  /** Returns the event as an unmodifiable `{ event, game, sequence, data }` map. */
  public Map<String, Object> toMap() {
    Map result = new LinkedHashMap<>();
    result.put("event", eventName);
    result.put("game", gameName);
    result.put("sequence", sequence);
    result.put("data", data);
    return Collections.unmodifiableMap(result);
  }

  /**
   * Returns a list of BravevelGameEvent. Entries that are not objects, or whose "event" is missing
   * or empty, are skipped. Defaults: game "game", sequence 0, empty data. Malformed JSON gives an
   * empty list instead of throwing.
   */
  public static List<BravevelGameEvent> parseEvents(String json) {
    if (json == null || json.isEmpty() || "[]".equals(json)) {
      return Collections.emptyList();
    }
    try {
      JSONArray array = new JSONArray(json);
      ArrayList<BravevelGameEvent> results = new ArrayList<>(array.length());
      for (int index = 0; index < array.length(); index++) {
        JSONObject object = array.optJSONObject(index);
        if (object == null) {
          continue;
        }
        String eventName = object.optString("event", "");
        if (eventName.isEmpty()) {
          continue;
        }
        JSONObject data = object.optJSONObject("data");
        Map<String, Object> dataMap = data == null ? new LinkedHashMap<>() : jsonObjectToMap(data);
        results.add(
            new BravevelGameEvent(
                eventName,
                object.optString("game", "game"),
                object.optLong("sequence", 0L),
                dataMap));
      }
      return results;
    } catch (JSONException exception) {
      return Collections.emptyList();
    }
  }

  public static Map<String, Object> jsonObjectToMap(JSONObject object) throws JSONException {
    Map result = new LinkedHashMap();
    Iterator<String> keys = object.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      result.put(key, jsonValueToJava(object.get(key)));
    }
    return Collections.unmodifiableMap(result);
  }

  /**
   * Converts recursively: JSONObject.NULL becomes null, nested objects and arrays become
   * unmodifiable maps and lists, and other values pass through unchanged.
   */
  public static Object jsonValueToJava(Object value) throws JSONException {
    if (value == JSONObject.NULL) {
      return null;
    }
    if (value instanceof JSONObject) {
      return jsonObjectToMap((JSONObject) value);
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      ArrayList result = new ArrayList(array.length());
      for (int index = 0; index < array.length(); index++) {
        result.add(jsonValueToJava(array.get(index)));
      }
      return Collections.unmodifiableList(result);
    }
    return value;
  }
}
