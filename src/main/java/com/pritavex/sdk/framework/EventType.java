package com.pritavex.sdk.framework;

import android.util.SparseArray;

/**
 * Represents all possible data collection method triggers.
 */
enum EventType {

  /**
   * Triggers when data collection has started.
   */
  OnStart(0),

  /**
   * Triggers when the device connection changes.
   */
  ConnectionChange(1),

  /**
   * Triggers when the location changes.
   */
  LocationChange(2),

  /**
   * Triggers when a background fetch is performed.
   */
  BackgroundFetch(3),

  /**
   * Triggers when data collection stops.
   */
  OnStop(4),

  /**
   * Triggers when entering the foreground.
   */
  OnEnteringForeground(5),

  /**
   * Triggers when entering the background.
   */
  OnEnteringBackground(6),

  /**
   * Triggers on a manual request.
   */
  OnManualRequest(7),

  /**
   * Triggers on export.
   */
  OnExport(8),

  /**
   * Triggers on the server response timer.
   */
  OnServerResponseTimer(9),

  /**
   * Triggers on the throughput timer.
   */
  OnThroughputTimer(10),

  /**
   * Triggers when a connection ends.
   */
  ConnectionEnd(11),

  /**
   * Triggers when an export starts.
   */
  ExportStart(12);

  /**
   * Allows easy reverse lookup.
   */
  private final static SparseArray<EventType> eventsByCode;
  static {
    final EventType[] types = values();
    eventsByCode = new SparseArray<EventType>(types.length);
    for (final EventType type : types) {
      // Codes must be unique; a duplicate fails class initialisation so fromCode cannot silently
      // return the wrong type.
      if (eventsByCode.get(type.code) != null) {
        throw new RuntimeException("Duplicate representation number " + type.code +
              " for " + type.name() + ", already assigned to " +
              eventsByCode.get(type.code).name());
      }
      eventsByCode.put(type.code, type);
    }
  }

  /**
   * Internal code for this event type.
   */
  private final int code;

  EventType(int code) {
    this.code = code;
  }

  /**
   * Returns null for a code with no matching event type.
   */
  protected static EventType fromCode(int code) {
    return eventsByCode.get(code);
  }

  protected final int getCode() {
    return code;
  }
}
