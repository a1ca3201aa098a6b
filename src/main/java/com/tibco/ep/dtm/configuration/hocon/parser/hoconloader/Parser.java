/*
 * Declares a managed, abstract parser type whose implementations turn source text into a
 * ParseResult and config arrays into an ExportResult, each returning a Status with them, and whose
 * instances are found through a unique key on the engine name.
 */
package com.tibco.ep.dtm.configuration.hocon.parser.hoconloader;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.switchconfig.Config;

@Managed
@KeyList(
         keys = {
    @Key(
      name = "ByEngineName",
      ordered = false,
      unique = true,
      fields = "engineName"
      )
  }
         )
abstract public class Parser
{

  private static final String _RuntimeType = "hoconloader::Parser";
  // Field behind the ByEngineName key; since that key is unique, no two parsers can share an
  // engine name.
  public final String engineName = null;

  public abstract ExportResult exportData(
    Config[] configList
  );

  public abstract ParseResult parse(
    String source,
    String data,
    String options
  );

}
