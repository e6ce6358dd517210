package com.dratetro.workgroup.license.service.common;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Class that defines the status of a license (validity).
 *
 */

public final class LicenseStatus implements Serializable { 
    
  private static final long serialVersionUID = 0;
    
  /**
   * Filled by the constructor while the constants below are created, so it must be declared above
   * them or the constants would find it null.
   */
  private static final Map<Integer,LicenseStatus>	s_values = new HashMap<Integer, LicenseStatus>();  
  private static final Map<Integer,String> s_names  = new HashMap<Integer, String>();
  
  // Success
  /** Success Value (internal) */
  public static final int SUCCESS_VALUE			= 0;
  /** Success status constant. Value is {@value #SUCCESS_VALUE}. */
  public static final LicenseStatus SUCCESS		= new LicenseStatus("SUCCESS", SUCCESS_VALUE);
  
  // Expired
  /** Expired Value (internal) */
  public static final int EXPIRED_VALUE			= 1;
  /** Expired license status constant. Value is {@value #EXPIRED_VALUE}. */
  public static final LicenseStatus EXPIRED	    = new LicenseStatus("EXPIRED", EXPIRED_VALUE);
  
  // Not available
  /** Not available Value (internal) */
  public static final int NOT_AVAILABLE_VALUE   = 2;
  /** Not available status constant. Value is {@value #NOT_AVAILABLE_VALUE}. */
  public static final LicenseStatus NOT_AVAILABLE       = new LicenseStatus("NOT_AVAILABLE", NOT_AVAILABLE_VALUE);
  
  // Exceeded count
  /** Exceeded count value for countable licenses. Value is {@value #EXCEEDED_COUNT_VALUE}. */
  public static final int EXCEEDED_COUNT_VALUE  = 3;
  /** Exceeded count status constant. Value is {@value #EXCEEDED_COUNT_VALUE}. */
  public static final LicenseStatus EXCEEDED_COUNT     = new LicenseStatus("EXCEEDED_COUNT", EXCEEDED_COUNT_VALUE);
  
  // Not found
  /** Not found Value (internal) */
  public static final int NOT_FOUND_VALUE		= 4;
  /** {@link LicenseToken} cannot be found. Value is {@value #NOT_FOUND_VALUE}. */
  public static final LicenseStatus NOT_FOUND		= new LicenseStatus("NOT_FOUND", NOT_FOUND_VALUE);
  
  // Exception constant
  /** Exception Value (internal) */
  public static final int EXCEPTION_VALUE		= 5;
  /** {@link LicenseToken} generic exception. Value is {@value #EXCEPTION_VALUE}. */
  public static final LicenseStatus EXCEPTION		= new LicenseStatus("EXCEPTION", EXCEPTION_VALUE);
  
  // No product
  /** No product Value (internal) */
  public static final int NO_PRODUCT_VALUE		= 6;
  /** No product status constant. Value is {@value #NO_PRODUCT_VALUE}. */
  public static final LicenseStatus NO_PRODUCT		= new LicenseStatus("NO_PRODUCT", NO_PRODUCT_VALUE);
  
  // No group
  /** No group Value (internal) */
  public static final int NO_GROUP_VALUE		= 7;
  /** No group status constant. Value is {@value #NO_GROUP_VALUE}. */
  public static final LicenseStatus NO_GROUP		= new LicenseStatus("NO_GROUP", NO_GROUP_VALUE);
  
     // Invalid
  /** Invalid license status Value (internal) */
  public static final int INVALID_VALUE			= 8;
  /** Invalid license status constant. Value is {@value #INVALID_VALUE}. */
  public static final LicenseStatus INVALID		= new LicenseStatus("INVALID", INVALID_VALUE);
  
  // Unreachable
  /** unreachable Value (internal) */
  public static final int UNREACHABLE_VALUE		= 9;
  /** Service invoked and doesn't respond. Value is {@value #UNREACHABLE_VALUE}. */
  public static final LicenseStatus NOT_REACHABLE	= new LicenseStatus("UNREACHABLE", UNREACHABLE_VALUE);
  
  // Internal value
  private final int m_value;
  
  //
  //
  // Public methods
  //
  /**
   * Returns the name of this enumerated value
   */
  public String toString() {
    // New codes must get a unique value, or a later constant overwrites the earlier name and
    // instance.
    return (s_names.get(new Integer(m_value)));
  }
  
  /**
   * Returns the underlying numeric value of this enumerated value
   * @return Value of the status
   */
  public int getValue() {
    return (m_value);
  }
  
  //
  //
  // Private methods
  //
  private LicenseStatus(String name, int value) {
    m_value = value;
    s_values.put(new Integer(m_value), this);
    s_names.put(new Integer(m_value), name);
  }

  /**
   * Replaces a deserialized copy with the shared constant, so statuses can still be compared with
   * ==; an unknown value is rejected.
   */
  Object readResolve() throws ObjectStreamException {
    Integer index = new Integer(m_value);
    if (s_values.get(index) == null)
      throw (new InvalidObjectException("Invalid LicenseInfo object"));
    return (s_values.get(index));
  }
  
}
