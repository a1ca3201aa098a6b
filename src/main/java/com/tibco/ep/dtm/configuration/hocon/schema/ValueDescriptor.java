package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;

/**
 * Base class to describe a HOCON configuration field (or similar)
 * whose parsed value is being validated.
 * <p>
 * Combines the value with its owner, location and description. If
 * {@code value} is <code>null</code>, description
 * will be set to "null" when not specified explicitly at construction
 * time.
 *
 */
class ValueDescriptor<T> {

  private static final String ROOT_DESCRIPTION = "root";
  
  private final String valueOwnerDescription;
  private final T value;
  private final ValidatorOrigin origin;
  private final String description;
  
  ValueDescriptor(String valueOwnerDescription, T value, ValidatorOrigin origin) {
    // Without an explicit description, the value's toString() is used, or "null" for a null value.
    this(valueOwnerDescription, value, origin, value == null ? "null" : value.toString());
  }
  
  /**
   * Creates <code>ValueDescriptor</code> with
   * @param valueOwnerDescription What are we describing; purpose, function. If <code>null</code>
   * defaults the value to "root" (used for description of root-level values).
   *
   * @param value Value of this instance.
   * @param origin Where this value came from.
   * @param description Description of this value, used in displays. Must not be <code>null</code>.
   */
  ValueDescriptor(String valueOwnerDescription, T value, ValidatorOrigin origin, String description) {
    BasicUtils.assertNotNull("origin", origin);
    BasicUtils.assertNotNull("description", description);
    
    // A null owner becomes "root", so getValueOwnerDescription never returns null and messages
    // always name an owner.
    this.valueOwnerDescription = valueOwnerDescription == null ? ROOT_DESCRIPTION : valueOwnerDescription;
    this.value = value;
    this.origin = origin;
    this.description = description;
  }

  public String getValueOwnerDescription() {
    return valueOwnerDescription;
  }

  public T getValue() {
    return value;
  }
  
  public ValidatorOrigin getOrigin() {
    return origin;
  }
  
  public String getDescription() {
    return description;
  }
  
  @Override
  public String toString() {
    return String.format("<%s> %s", description, origin.toStringWithPreamble());
  }
}
