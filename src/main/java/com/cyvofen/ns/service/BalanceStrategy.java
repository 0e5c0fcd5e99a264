package com.cyvofen.ns.service;

import org.apache.thrift.TEnum;

/**
 * The numbers are the Thrift IDL values, and nodes store them as ints. Changing one remaps stored
 * strategies.
 */
public enum BalanceStrategy implements TEnum {
  RAND(1),
  ROUND_ROBIN(2),
  CONSISTENT_HASHING(3),
  SELECT_ONE(4);

  private final int value;

  private BalanceStrategy(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find a the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static BalanceStrategy findByValue(int value) { 
    // Any value outside 1..4 gives null, so callers need a fallback.
    switch (value) {
      case 1:
        return RAND;
      case 2:
        return ROUND_ROBIN;
      case 3:
        return CONSISTENT_HASHING;
      case 4:
        return SELECT_ONE;
      default:
        return null;
    }
  }
}
