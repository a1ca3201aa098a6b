package com.tibco.ep.dtm.administration.snapshot;

import com.kabira.platform.OutParameter;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.OutputData;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.kabira.platform.switchadmin.NodeProperties;
import com.tibco.ep.dtm.management.DtmCommand;
import com.tibco.ep.dtm.management.DtmContext;
import com.tibco.ep.dtm.management.DtmDestination;
import com.tibco.ep.dtm.management.DtmResults;
import com.tibco.ep.dtm.management.IDtmProgress;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;
import com.tibco.ep.security.dtm.token.TokenException;
import com.tibco.ep.security.dtm.token.TokenFactory;
import com.tibco.ep.security.token.IToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The snapshot management target can create snapshot archives of the current node.
 *
 */

// Management target snapshot with a description and with the context
// of node
@ManagementTarget(name = "snapshot", description = "Create node snapshots", managedEntities = ManagedEntity.NODE)
public class SnapshotTarget extends Target {

    /**
     * Create a node snapshot via a management command.
     */
    // The command that implements the snapshot command
    @Command(description = "Create node snapshot", visible = false)
    public void create(

            // The parameter for the description
            @Parameter(name = "description", description = "A string associated " +
                    "with the archive, which will be part of its contents.", required = false) String description,

            // The parameter for the include classpaths (false by default)
            @Parameter(name = "includeclasspaths", description = "Whether or not to include fragment " +
                    "classpath resources in the snapshot.", required = false,
                    defaultValue = @Default("false")) Boolean includeClasspaths,

            // The parameter for debug tracing (false by default)
            @Parameter(name = "debug", description = "Whether or not to enable debug tracing.", required = false,
                    defaultValue = @Default("false")) Boolean debug,

            // The parameter for the snapshot file
            @Parameter(name = "snapshotfile", description = "Client-side file for the snapshot file. " +
                    "File is overwritten if it already exists.", required = true) OutputData outputFile) {

        // Starts as null so the outer finally revokes a token only when the destination was
        // actually built.
        DtmDestination dtmDestination = null;

        try {
            // Locate the installation
            Path dtmHome = Paths.get(System.getenv("TIBCO_EP_HOME"));

            // Set up the context
            DtmContext context = new DtmContext(dtmHome);

            // Get the destination client to access the node
            dtmDestination = new DtmDestination(context);

            // Get the authenticated user from the request
            String username = DTMAdminAuthenticator.getOrCreate().getCurrentAuthenticatedPrincipal();
            // Checked only when assertions are enabled; otherwise the username goes to createToken
            // unchecked.
            assert username != null : "create snapshot command doesn't have an authenticated user";

            // Create an authentication token.
            dtmDestination.setAuthenticationToken(new TokenFactory(NODE_NAME).createToken(username));

            // Set up truststore/keystore/password (if a secure communication profile is configured)
            addTLSInfo(dtmDestination);

            // Set up the operation and parameters
            String snapshotDestination = "system/administration-file-cache/temp-snapshots";

            // Set up the parameters
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("installpath", System.getProperty("com.tibco.ep.dtm.nodeInstallDirectory"));
            parameters.put("destination", snapshotDestination);

            // The flag goes to the node only when true, so the node sees either "true" or no entry
            // at all.
            if (includeClasspaths)
                parameters.put("includeclasspaths", includeClasspaths.toString());

            if (debug)
                parameters.put("debug", debug.toString());

            // An empty description is treated the same as no description.
            if (description != null && description.length() > 0)
                parameters.put("description", description);

            // Use a monitor to collect status/error messages. We interpret the status messages
            // to determine the snapshot file that was written to the temp snapshot directory on the
            // node.
            Monitor monitor = new Monitor();

            // Execute a dtm command to create the snapshot on the node.  This will generate a snapshot archive on
            // the node.
            DtmCommand dtmCommand = new DtmCommand("create", "snapshot", dtmDestination);
            dtmCommand.execute(parameters, monitor);
            // Blocks until the node command ends. The monitor has collected all status and error
            // messages by then, and 0 means success.
            int rc = dtmCommand.waitForCompletion();

            // Gather up the status messages
            String statusMessages = monitor.getStatusMessages();
            // The "Created snapshot archive" line is kept out of these messages by Monitor.status.
            // This command reports its own version below, with the client-side destination.
            if (!statusMessages.isEmpty())
                status(statusMessages);
            if (rc == 0) {
                // Get the name of the snapshot file created on the remote node.
                String snapshotFile = monitor.getSnapshotFile();

                // The finally removes the node-side temporary archive on every path, including the
                // early return after a failed transfer.
                try {
                    // Use a IO stream to copy the snapshot file to the supplied destination.
                    // We use a streaming interface so that it doesn't matter what size of the file is
                    // created.
                    try (InputStream fileInputStream = new FileInputStream(snapshotFile)) {
                        // The file is copied in fixed chunks, so memory use does not depend on
                        // archive size. For example, a 20000-byte file is read as 8192, 8192 and
                        // 3616 bytes.
                        byte[] buffer = new byte[STREAM_BUFFER_SIZE];
                        int length;

                        // Transfer data.
                        while ((length = fileInputStream.read(buffer)) != -1) {
                            // Only the bytes filled by this read are written, because the last
                            // read is usually partial.
                            outputFile.outputStream().write(buffer, 0, length);
                        }
                    } catch (IOException | RuntimeException e) {
                        // RuntimeException is also caught, so stream errors from the output side
                        // are reported as a failed command rather than escaping.
                        commandFailed("An error occurred while transferring the snapshot file: " + e.getMessage());
                        return;
                    }
                } finally {
                    // Remove the temporary snapshot file; a failure here is only logged.
                    try {
                        Files.deleteIfExists(Paths.get(snapshotFile));
                    } catch (IOException e) {
                        m_logger.info("Unable to remove temporary snapshot file {}.  Reason: {}",
                            snapshotFile, e.getMessage());
                    }
                }

                // Reached only after the whole file was copied; a failed copy has already
                // returned.
                status("Created snapshot archive " + outputFile.destination());
                commandComplete();
            } else {
                commandFailed(monitor.getErrorMessages());
            }

        } catch (TokenException e) {
            // Only token creation failures are caught here. The finally still revokes any token
            // already set.
            commandFailed("Unable to create an authentication token for the snapshot command.  Reason: " + e.getMessage());
        } finally {
            // Revoke the token that was used to execute DTM commands
            if (dtmDestination != null) {
                // The token is revoked on success, failure and exception, so it never outlives
                // this command.
                Optional<IToken> token = dtmDestination.getAuthenticationToken();
                if (token.isPresent()) {
                    token.get().revoke();
                }
            }
        }
    }

    /**
     * Pull TLS related information from secure communication config and add it to
     * the destination.
     * 
     * @param dtmDestination the destination to add the TLS information to
     */
    void addTLSInfo(DtmDestination dtmDestination) {
        // Suppress the check for the defaults file.
        dtmDestination.setIgnoreDefaultsFile(true);

        // A SecurityRuntimeException is only logged. The destination is then used with whatever
        // TLS settings were set before the failure.
        try {
            // Look up the secure communication profile of the node and take the
            // truststore/keystore information from it.
            MasterSecretManager secretMgr = MasterSecretManager.getInstance();

            SecureCommunicationServerConfig serverProfile = null;
            String profileName = null;
            OutParameter<String> output = new OutParameter<String>();

            NodeProperties.getValue("NodeSecureCommunicationProfile", output);

            profileName = output.getValue();
            // A missing or empty profile name means the node has no secure communication profile.
            if (profileName != null && profileName.length() > 0) {
                serverProfile = SecureCommunicationConfigRegistry.getInstance().getServerConfig(profileName);
            }

            // Running without node security. Simply return.
            if (serverProfile == null) {
                return;
            }

            String truststore = serverProfile.getTrustStore();
            // The truststore and keystore are handled independently. The password is set only when
            // the matching store path is non-empty.
            if (truststore != null && truststore.length() > 0) {
                dtmDestination.setTruststorePassword(
                    secretMgr.decryptIfNeeded(serverProfile.getTrustStorePassword()));
                dtmDestination.setTruststore(Paths.get(truststore));
            }

            String keystore = serverProfile.getKeyStore();
            if (keystore != null && keystore.length() > 0) {
                dtmDestination.setKeystorePassword(
                    secretMgr.decryptIfNeeded(serverProfile.getKeyStorePassword()));
                dtmDestination.setKeystore(Paths.get(keystore));
            }
        } catch (SecurityRuntimeException e) {
            m_logger.warn(
                "Unable to set TLS connection information for the administration commands " +
                        "executed for the snapshot command. This might prevent some snapshot " +
                        "information from being collected.  Reason: {}",
                e.getMessage());
        }
    }

    /**
     * Monitor for the DTM snapshot command. Interprets the status/error
     * messages and records the name of the created snapshot archive.
     */
    public static class Monitor implements IDtmProgress {

        // Just wrap reset in here
        Monitor() {
            // Clears only the message lists; a recorded snapshot file name is not reset.
            reset();
        }

        /**
         * Joins the messages with newlines and no trailing newline; ["a", "b"] gives "a\nb". An
         * empty list gives "".
         */
        String getStatusMessages() {
            int count = 0;
            StringBuilder sb = new StringBuilder();
            for (String message : m_statusMessages) {
                if (count > 0) {
                    sb.append("\n");
                }
                sb.append(message);
                ++count;
            }
            return sb.toString();
        }

        String getErrorMessages() {
            int count = 0;
            StringBuilder sb = new StringBuilder();
            for (String message : m_errorMessages) {
                if (count > 0) {
                    sb.append("\n");
                }
                sb.append(message);
                ++count;
            }
            return sb.toString();
        }

        String getSnapshotFile() {
            return m_snapshotFile;
        }

        void reset() {
            m_errorMessages.clear();
            m_statusMessages.clear();
        }

        /**
         * Called when the DTM command has results.
         * 
         * @param results {@link DtmResults}
         */
        public void results(DtmResults results) {
            // Results are shown to the user as ordinary status text.
            addMessage(results.prettyPrint());
        }

        /**
         * Called when the DTM command posts a status message.
         * 
         * @param source  the module that posted this status message.
         * @param message the status message to display.
         */
        public void status(String source, String message) {
            // We look for specific string to indicate that a snapshot
            // file has been created. All other status information is recorded.
            String trimmedMessage = message.trim();
            // The prefix is matched after trimming, and the rest of the trimmed line is taken as
            // the node-side path. For example, "Created snapshot archive /x/s.zip " gives
            // "/x/s.zip". If several lines match, the last one wins.
            if (trimmedMessage.startsWith("Created snapshot archive ")) {
                m_snapshotFile = trimmedMessage.substring("Created snapshot archive ".length());
            } else {
                // Non-matching messages are kept untrimmed.
                addMessage(message);
            }
        }

        /**
         * Called when the DTM command posts an error message.
         * 
         * @param source  the module that posted the error message.
         * @param message the error message to display.
         */
        public void error(String source, String message) {
            addErrorMessage(message);
        }

        /**
         * Called when the DTM command starts.
         *
         */
        public void start() {
        }

        /**
         * Called when the DTM command completes.
         *
         */
        public void complete() {
        }

        /**
         * Called when the DTM command is cancelled.
         *
         */
        public void cancel() {
        }

        /**
         * Add the message to the internal list of messages.
         * 
         * @param message the message to add
         */
        private void addMessage(String message) {
            m_statusMessages.add(message);
        }

        /**
         * Add the error message to the internal list of messages.
         * 
         * @param message the error message to add
         */
        private void addErrorMessage(String message) {
            m_errorMessages.add(message);
        }

        private List<String> m_errorMessages = new ArrayList<String>();
        private List<String> m_statusMessages = new ArrayList<String>();
        private String m_snapshotFile;
    }

    private final static Logger m_logger = LoggerFactory.getLogger(SnapshotTarget.class);

    /**
     * Read once when the class loads; the token is created for this node name.
     */
    private final static String NODE_NAME = System.getProperty("com.kabira.platform.node.name");

    /**
     * The size of each read/write chunk used when copying the archive to the client.
     */
    private static final int STREAM_BUFFER_SIZE = 8192;

}
