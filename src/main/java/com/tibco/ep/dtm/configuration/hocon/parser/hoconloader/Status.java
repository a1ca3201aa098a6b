/*
 * Lists the outcomes a parse or export can report.
 */
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

public enum Status {
  ClassNotFound,
  Success,
  Failure;
  
  private static Status from_ordinal(int ordinal)
  {
    // Declaration order sets ordinals, so 1 gives Success.
    return Status.class.getEnumConstants()[ordinal];
  }  
}
