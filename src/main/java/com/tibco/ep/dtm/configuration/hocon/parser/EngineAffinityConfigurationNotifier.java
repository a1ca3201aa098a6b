/*
 * Audits a version before it is activated or replaces another, refusing it when any
 * associatedWithEngines entry does not compile as a regular expression. As a result,
 * appliesToEngine does not meet such a pattern in an audited version. Subclasses pass their
 * configuration type up to Notifier, which registers the listener.
 */
package com.tibco.ep.dtm.configuration.hocon.parser;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A listener for configurations with engine affinity: its audits refuse an associatedWithEngines
 * entry that is not a regular expression.
 */
public abstract class EngineAffinityConfigurationNotifier extends Notifier {

    protected EngineAffinityConfigurationNotifier(String type) {
        super(type);
    }

    @Override
    public void auditActivate(Version version) throws ConfigurationException {
        auditEngineAffinity(version);
    }

    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
        // Only the incoming version is checked; the outgoing one is not.
        auditEngineAffinity(activating);
    }

    private static void auditEngineAffinity(Version version) throws ConfigurationException {
        for (Config config : version.getConfigs()) {
            // A configuration without engine affinity gives null, which the loop below treats as
            // no patterns.
            String[] patterns = config instanceof EngineAffinityConfiguration
                    ? ((EngineAffinityConfiguration) config).associatedWithEngines : null;
            for (String pattern : patterns == null ? new String[0] : patterns) {
                try {
                    Pattern.compile(pattern);
                } catch (PatternSyntaxException e) {
                    // The first bad pattern ends the audit, so later bad entries go unreported
                    // until it is corrected.
                    throw new ConfigurationException("associatedWithEngines entry \"" + pattern
                            + "\" is not a regular expression: " + e.getDescription());
                }
            }
        }
    }
}
