package com.bravevel.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class BravevelGameEventTest {

    @Test
    public void parsesEventsSkippingEntriesWithoutAnEventName() {
        List<BravevelGameEvent> events = BravevelGameEvent.parseEvents(
                "[{\"event\":\"score\",\"game\":\"runner\",\"sequence\":7,"
                        + "\"data\":{\"points\":3,\"tags\":[\"a\",null],\"none\":null}},"
                        + "42, {\"game\":\"runner\"}, {\"event\":\"\"}, {\"event\":\"start\"}]");

        assertEquals(2, events.size());
        BravevelGameEvent score = events.get(0);
        assertEquals("score", score.getEvent());
        assertEquals("runner", score.getGame());
        assertEquals(7L, score.getSequence());
        assertEquals(3, score.getData().get("points"));
        assertEquals(Arrays.asList("a", null), score.getData().get("tags"));
        assertTrue(score.getData().containsKey("none"));
        assertNull(score.getData().get("none"));

        Map<String, Object> start = events.get(1).toMap();
        assertEquals("start", start.get("event"));
        assertEquals("game", start.get("game"));
        assertEquals(0L, start.get("sequence"));
        assertTrue(((Map<?, ?>) start.get("data")).isEmpty());
    }

    @Test
    public void malformedOrEmptyJsonGivesNoEvents() {
        assertTrue(BravevelGameEvent.parseEvents("[{\"event\":").isEmpty());
        assertTrue(BravevelGameEvent.parseEvents(null).isEmpty());
    }
}
