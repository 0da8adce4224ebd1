// Stand-in for Xiaomi statistics' com.xiaomi.mistatistic.sdk.controller.event.EventBatcher (vendor jar,
// not served): the owner type the given EventBatch file names. Nothing in the app batches events.
package com.xiaomi.mistatistic.sdk.controller.event;

public class EventBatcher {
}
