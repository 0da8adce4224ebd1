/*
 * Holds one batch of events as a JSON array, together with the batcher that owns it, its start and
 * end timestamps and its event count, in package-private fields.
 */
package com.xiaomi.mistatistic.sdk.controller.event;

import org.json.JSONArray;

public class EventBatch {

    // the owner of this batch
    final EventBatcher owner;

    JSONArray events;

    // timestamp
    long startTime;
    long endTime;

    // event count
    int count;

    public EventBatch(EventBatcher owner, JSONArray events, long startTime, long endTime, int count) {
        this.owner = owner;
        this.events = events;
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
    }
}
