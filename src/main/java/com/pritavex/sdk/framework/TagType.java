package com.pritavex.sdk.framework;

/**
 * Represents all possible telemetry tags which might be added to a piece of
 * data.
 */
enum TagType {
  /**
   * This data was collected via passive measurement.
   */
  PassiveTAG,

  /**
   * This data was collected via active response measurement.
   */
  ResponseTAG,

  /**
   * This data was collected via active throughput measurement.
   */
  ThroughputTAG
}
