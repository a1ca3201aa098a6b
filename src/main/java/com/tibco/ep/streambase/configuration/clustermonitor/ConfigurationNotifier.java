/*
 * Rejects cluster monitor configurations whose commands break collection rules when a version is
 * activated or replaces another. After the inherited audit and the engine cardinality check, it
 * walks every ClusterMonitor in the version being installed. Faults from all commands of one
 * monitor are joined into one ConfigurationException, so the first faulty monitor ends the walk.
 */
package com.tibco.ep.streambase.configuration.clustermonitor;

import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfiguration;
import com.tibco.ep.dtm.configuration.hocon.parser.EngineAffinityConfigurationNotifier;

/**
 * Audits cluster monitor configurations on activation and replacement.
 */
public class ConfigurationNotifier extends EngineAffinityConfigurationNotifier {

    public ConfigurationNotifier() {
        super(ConfigurationNotifier.class.getPackage().getName());
    }
    
    private static final String SNAPSHOT_COMMAND = "snapshot";
    private static final String STATISTICS_TARGET = "statistics";
    private static final String STATISTICS_PARAMETER = "statistics";
    private static final String DELIMITER_PARAMETER = "delimiter";

    @Override
    public void auditActivate(Version currentVersion)
        throws ConfigurationException {
        super.auditActivate(currentVersion);
        // Runs before the command audit, so if it throws, the commands are not checked.
        EngineAffinityConfiguration.checkEngineCardinality(ClusterMonitor.class, null, 1, currentVersion, null);
        auditCommands(currentVersion);
    }


    @Override
    public void auditReplace(Version currentVersion, Version newVersion)
        throws ConfigurationException {
        // Replacement checks engine cardinality and the command rules against the new version.
        super.auditReplace(currentVersion, newVersion);
        EngineAffinityConfiguration.checkEngineCardinality(ClusterMonitor.class, null, 1, newVersion, currentVersion);
        auditCommands(newVersion);
    }


    private void auditCommands(final Version version)
        throws ConfigurationException {
        // Other configuration types in the version are skipped; only ClusterMonitor instances are
        // audited.
        for (Config config : version.getConfigs()) {
            if (config instanceof ClusterMonitor) {
            	auditClusterMonitor((ClusterMonitor) config);
            }
        }
    }
    
    private void auditClusterMonitor(ClusterMonitor clusterMonitor) throws ConfigurationException {
    	String result = "";
    	
    	// The commands array is optional.
    	for(Command command : clusterMonitor.commands != null ? clusterMonitor.commands : new Command[0]) {
    		// Applies to every command whatever its target; a null parameters map skips the check.
    		if(command.parameters != null && command.parameters.get(DELIMITER_PARAMETER) != null) {
    			result += "Command may not contain the delimiter parameter. ";
    		}
    		
    		// Only commands aimed at the statistics target get the extra checks below.
    		if(command.targetName.equals(STATISTICS_TARGET)) {
    			result += auditStatisticsCommand(command);
    		}
    	}
    	
    	if(!result.isEmpty()) {
    		throw new ConfigurationException(result);
    	}
    }
    
    /**
     * Returns an empty string if the command passes. For example, commandName snapshot with no
     * parameters yields the snapshot message followed by the missing-parameter message.
     */
    private String auditStatisticsCommand(Command command) {
    	String result = "";
    	
    	if(command.commandName.equals(SNAPSHOT_COMMAND)) {
    		result += "The snapshot statistics command is not allowed. ";
    	}
    	
    	final String statisticsParameter = command.parameters != null ? command.parameters.get(STATISTICS_PARAMETER) : null;
		if(statisticsParameter == null) {
    		result += "A statistics parameter is required with a statistics target command";
    	} else if(statisticsParameter.contains(",")) {
    		result += "The statistics parameter may not contain multiple statistics";
    	}
    	
    	return result;
    }
}
