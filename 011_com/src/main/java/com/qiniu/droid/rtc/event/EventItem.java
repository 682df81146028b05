package com.qiniu.droid.rtc.event;

import java.util.Map;

/**
 * One QoS event as the EventRecorders write it into a batch item: its time, its id (left out of
 * the item when not positive) and its params, written as top-level keys of the item.
 */
public class EventItem {
    public long timestamp;
    public int eventId;
    public Map<String, Object> params;

    public EventItem(long timestamp, int eventId, Map<String, Object> params) {
        this.timestamp = timestamp;
        this.eventId = eventId;
        this.params = params;
    }
}
