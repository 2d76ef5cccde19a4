package com.pritavex.sdk.framework;

import android.util.SparseArray;

/**
 * This class contains the codes for network types, numbered like the Android TelephonyManager
 * network type constants.
 *
 */
enum NetworkType {

  /**
   * Used to map no representation to a type.
   */
  UNKNOWN(0),

  /**
   * NETWORK_TYPE_GPRS.
   */
  GPRS(1),

  /**
   * NETWORK_TYPE_EDGE.
   */
  EDGE(2),

  /**
   * NETWORK_TYPE_UMTS.
   */
  UMTS(3),

  /**
   * NETWORK_TYPE_CDMA.
   */
  CDMA(4),

  /**
   * NETWORK_TYPE_EVDO_0.
   */
  EVDO0(5),

  /**
   * NETWORK_TYPE_EVDO_A.
   */
  EVDOA(6),

  /**
   * NETWORK_TYPE_1xRTT.
   */
  XRTT(7),

  /**
   * NETWORK_TYPE_HSDPA.
   */
  HSDPA(8),

  /**
   * NETWORK_TYPE_HSUPA.
   */
  HSUPA(9),

  /**
   * NETWORK_TYPE_HSPA.
   */
  HSPA(10),

  /**
   * NETWORK_TYPE_IDEN.
   */
  IDEN(11),

  /**
   * NETWORK_TYPE_EVDO_B.
   */
  EVDOB(12),

  /**
   * NETWORK_TYPE_LTE.
   */
  LTE(13),

  /**
   * NETWORK_TYPE_EHRPD.
   */
  EHRPD(14),

  /**
   * NETWORK_TYPE_HSPAP: High Speed Packet Access Plus.
   */
  HSPAP(15),

  /**
   * NETWORK_TYPE_GSM.
   */
  GSM(16),

  /**
   * NETWORK_TYPE_TD_SCDMA.
   */
  TD_SCDMA(17),

  /**
   * NETWORK_TYPE_IWLAN: Wireless Local Area Network.
   */
  IWLAN(18),

  /**
   * NETWORK_TYPE_LTE_CA: LTE carrier aggregation.
   */
  LTE_CA(19);

  /**
   * Mapping for reversed get access.
   */
  private static final SparseArray<NetworkType> codeToType;

  static {
    // The lookup is built once when the class loads, keyed by each constant's code.
    NetworkType[] values = NetworkType.values();
    codeToType = new SparseArray<NetworkType>(values.length);
    for (NetworkType type : values) {
      // Two constants with the same code fail class loading. This keeps fromCode a one-to-one
      // mapping.
      if (codeToType.get(type.code) != null) {
        throw new RuntimeException("Duplicate representation number " + type.code
            + " for " + type.name() + ", already assigned to " + codeToType.get(type.code).name());
      }
      codeToType.put(type.code, type);
    }
  }

  /**
   * The integer value that represents a the associated network type.
   */
  private final int code;

  /**
   * Instantiate a new instance of NetworkType.
   *
   * @param code the integer used in this application to represent the network type
   */
  private NetworkType(final int code) {
    // The codes follow TelephonyManager numbering. Example: LTE is 13. Changing one changes what
    // fromCode returns for that platform value.
    this.code = code;
  }

  /**
   * Gets the NetworkType associated with the code. Use NetworkType.UNKNOWN.getCode() to get the
   * value to pass if you need to represent no network.
   *
   * @param number the code to retrieve the NetworkType for
   * @return the NetworkType for the code
   */
  protected static NetworkType fromCode(int number) {
    // A code with no constant returns null, not UNKNOWN. Callers must handle null.
    return codeToType.get(number);
  }

  /**
   * Returns the code for this network type.
   *
   * @return the code for this network type
   */
  protected final int getCode() {
    return code;
  }
}
