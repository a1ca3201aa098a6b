/*
 * Carries a parse's status and error reason, with the group kind, id and version, and the parsed
 * configs.
 */
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

import com.kabira.platform.switchconfig.Config;

public class ParseResult {
  public Status status;
  public String errorReason;
  public String groupKind;
  public String groupId;
  public String versionId;
  public Config[] configList;
}
