/*
 * Carries an export's outcome: its status, any error reason, and the exported text.
 */
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

public class ExportResult {
  public Status status;
  public String errorReason;
  public String data;
}
