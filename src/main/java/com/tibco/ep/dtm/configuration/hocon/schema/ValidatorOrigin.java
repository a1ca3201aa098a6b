package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.typesafe.config.ConfigOrigin;
import com.typesafe.config.ConfigOriginFactory;

import java.text.MessageFormat;

/**
 * The <code>ValidatorOrigin</code> class represents the <code>ConfigOrigin</code> information
 * of a value being validated.
 */
public class ValidatorOrigin {
  private final String location;
  private final int lineNumber;
  
  /*
   * Creates an instance from the HOCON equivalent.
   */
  ValidatorOrigin(ConfigOrigin hoconOrigin){
    BasicUtils.assertNotNull("hoconOrigin", hoconOrigin);
    String description = hoconOrigin.description();
    // -1 means the origin has no line number; the description is then used unchanged as the
    // location.
    lineNumber = hoconOrigin.lineNumber();
    if (hoconOrigin.lineNumber() == -1) {
      location = description;
    }
    else {
      int colon = description.lastIndexOf(':'); // Might be a :port part in a URL
      if (colon == -1) {
        location = description;
      }
      else {
        location = description.substring(0, colon);
      }
    }
  }
  
  ValidatorOrigin(String location) {
    this(location, -1);
  }

  ValidatorOrigin(String location, int lineNumber) {
    BasicUtils.assertNotNull("location", location);
    this.location = location;
    this.lineNumber = lineNumber;
  }

  /**
   * Gets the location (filename or URL) of the HOCON document that holds the value being validated.
   *
   * @return The location of the HOCON document.
   */
  public String getLocation() {
    return location;
  }

  /**
   * Gets the line number of the HOCON document at which the value being validated is located.
   *
   * @return The line number.
   */
  public int getLineNumber() {
    return lineNumber;
  }

  /**
   * Returns a formatted string representation of the <code>ValidatorOrigin</code>
   * suitable for use in a phrase describing a problem related to a value at this origin.
   * <p>
   * A different format is used when the line number is unknown (-1).
   * </p>
   *
   * @return The string expression of this instance
   */
  public String toStringWithPreamble() {
    // Zero counts as a known line; only -1 (or below) selects the "in" form.
    if (lineNumber > -1) {
      return MessageFormat.format(SchemaMessageBundle.VALIDATOR_ORIGIN_AT,
          location, lineNumber);
    }

    return MessageFormat.format(SchemaMessageBundle.VALIDATOR_ORIGIN_IN,
        location, lineNumber);
  }

  /**
   * Returns a formatted string representation of the <code>ValidatorOrigin</code>
   * suitable for use in a plain listing.
   * <p>
   * If the line number is unknown (-1) only the location is returned.
   * </p>
   *
   * @return The string expression of this instance
   */
  @Override
  public String toString() {
    if (lineNumber > -1) {
      return MessageFormat.format(SchemaMessageBundle.VALIDATOR_ORIGIN_PLAIN,
          location, lineNumber);
    }

    return location;
  }

  /**
   * Creates an instance of the HOCON equivalent.
   *
   * @return A HOCON origin instance.
   */
  public ConfigOrigin toHOCONOrigin() {
    // Round-trips the location and line, so -1 stays -1 in the HOCON origin.
    return ConfigOriginFactory.newSimple(location).withLineNumber(lineNumber);
  }
}
