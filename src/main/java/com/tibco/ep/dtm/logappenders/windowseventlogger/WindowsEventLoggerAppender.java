package com.tibco.ep.dtm.logappenders.windowseventlogger;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;

/**
 *
 * Appender to allow logging to the Windows Event Logger (WEL).
 *
 * This appender exposes the following configuration elements:
 *
 *   name: This is the name of the log appender; you reference this appender in your logger object.
 *   layout: This is the log entry layout.
 *   source: This is the 'source' item registered in WEL for the application; the source key is created under the 'application' registry key.
 *   server: This is the server on which the WEL entries will be recorded; if left blank, it will be recorded on the local computer
 *   application: This is the name of the 'application' registry key to persist the source under; this defaults to the value 'Application'.
 *
 * An example configuration of the appender is:
 *
 *   <appender name="EXAMPLE_APPENDER" class="com.tibco.ep.dtm.logappenders.windowseventlogger.WindowsEventLoggerAppender">
 *       <layout class="ch.qos.logback.classic.PatternLayout">
 *           <pattern>%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%thread] %logger{36} - %X{TibcoMessageId} %m%n</pattern>
 *       </layout>
 *       <source>cluster1_node1</source>
 *       <server></server>
 *       <application>Application</application>
 *   </appender>
 *
 * In order for the WEL appender to log entries, it requires an I18N DLL; this is read
 * as <TIBCO_EP_HOME>\distrib\kabira\bin\windowseventlogger.dll.
 *
 * Note that in order to log to a remote server, the application key in the Registry must already exist on
 * the target server and must within its 'source' key be configured with:
 *
 *   CategoryCount (DWORD) = 5
 *   CategoryMessageFile = <path to windowseventlogger DLL>
 *   EventMessageFile = <path to windowseventlogger DLL>
 *
 */
public class WindowsEventLoggerAppender extends AppenderBase<ILoggingEvent> {

    //==================================================================================================================
    // Private constants
    //==================================================================================================================

    private static final String TIBCO_EP_HOME = "TIBCO_EP_HOME";
    /**
     * Joined onto the install root by getI18NDLLPath; the backslashes are Windows separators,
     * which is the only platform start() accepts.
     */
    private static final String CATEGORY_EVENT_I18N_DLL = "distrib\\kabira\\bin\\windowseventlogger.dll";

    /**
     * A null server makes RegisterEventSource use the local computer, and start() then names the
     * local server in its error message.
     */
    private static final String DEFAULT_SERVER     = null;
          static final String DEFAULT_APPLICATION  = "Application";

    /**
     * The trailing backslash lets the application name be appended directly. The key is always
     * written under HKEY_LOCAL_MACHINE on this machine, even when server names a remote host.
     */
    private static final String REGISTRY_ROOT_PATH               = "SYSTEM\\CurrentControlSet\\Services\\EventLog\\";
    private static final String REGISTRY_VALUE_CATEGORY_COUNT       = "CategoryCount";
    private static final String REGISTRY_VALUE_CATEGORY_MESSAGE_FILE = "CategoryMessageFile";
    private static final String REGISTRY_VALUE_EVENT_MESSAGE_FILE    = "EventMessageFile";
    private static final String REGISTRY_VALUE_TYPES_SUPPORTED      = "TypesSupported";

    private static final int REGISTRY_VALUE_EVENTLOG_ERROR_TYPE       = WinNT.EVENTLOG_ERROR_TYPE;
    private static final int REGISTRY_VALUE_EVENTLOG_WARNING_TYPE     = WinNT.EVENTLOG_WARNING_TYPE;
    private static final int REGISTRY_VALUE_EVENTLOG_INFORMATION_TYPE = WinNT.EVENTLOG_INFORMATION_TYPE;

    /**
     * Category IDs must match the categories compiled into the I18N DLL. They run 1 to 5 with no
     * gaps, so I18N_DLL_CATEGORY_COUNT must stay equal to the highest ID.
     */
    private static final int I18N_DLL_ERROR_CATEGORY_ID = 1;
    private static final int I18N_DLL_WARN_CATEGORY_ID  = 2;
    private static final int I18N_DLL_INFO_CATEGORY_ID  = 3;
    private static final int I18N_DLL_DEBUG_CATEGORY_ID = 4;
    private static final int I18N_DLL_TRACE_CATEGORY_ID = 5;
    private static final int I18N_DLL_CATEGORY_COUNT    = 5;

    /**
     * Every event uses this one message ID from the DLL, with the rendered layout as its only
     * insertion string.
     */
    private static final int I18N_DLL_MESSAGE_ID = 0x1000;

    //==================================================================================================================
    // Private properties
    //==================================================================================================================

    private Layout<ILoggingEvent> layout;
    private String source;
    private String server = DEFAULT_SERVER;
    private String application = DEFAULT_APPLICATION;

    /**
     * Null until start() registers the event source and again after stop(). append() passes it
     * straight to ReportEvent.
     */
    private WinNT.HANDLE eventSourceHandle;

    //==================================================================================================================
    // Accessors
    //==================================================================================================================

    /**
     * The layout to use for rendering log messages.
     *
     * @return the layout
     */
    public Layout<ILoggingEvent> getLayout() {
        return layout;
    }

    /**
     * Set the layout to use for rendering log messages.
     *
     * @param layout the layout
     */
    public void setLayout(final Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    /**
     * Get the source associated with the log message.
     *
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * Set the source associated with the log message.
     *
     * @param source the source
     */
    public void setSource(final String source) {
        this.source = source;
    }

    /**
     * The server on which to save the windows event logger entry.
     *
     * @return the server
     */
    public String getServer() {
        return server;
    }

    /**
     * Set the server on which to save the windows event logger entry.
     *
     * @param server the server
     */
    public void setServer(final String server) {
        this.server = server;
    }

    /**
     * The name of the application to save the windows event logger entry under.
     *
     * @return the application
     */
    public String getApplication() {
        return application;
    }

    /**
     * Set the name of the application to save the windows event logger entry under.
     *
     * @param application the application
     */
    public void setApplication(final String application) {
        // A null application falls back to the default, so the registry path never gets "null"
        // appended.
        if (application == null) {
            this.application = DEFAULT_APPLICATION;
        } else {
            this.application = application;
        }
    }

    //==================================================================================================================
    // AppenderBase methods
    //==================================================================================================================

    @Override
    public void start() {
        // Checks keep running after a failure so that all missing elements are reported in one
        // pass. Only the OS check returns early.
        boolean failed = false;

        // check win32
        if (!System.getProperty("os.name").contains("Windows")) {
            addError(MessageFormat.format(
                    WindowsEventLoggerMessageBundle.WEL_APPENDER_WINDOWS_REQUIRED,
                    getName(),
                    getClass().getName()));
            // super.start() is not called, so Logback treats the appender as not started and never
            // calls append().
            return;
        }

        // check parameters
        if (layout == null) {
            addError(MessageFormat.format(
                    WindowsEventLoggerMessageBundle.WEL_APPENDER_MISSING_REQUIRED_ELEMENT,
                    getName(),
                    "layout"));
            failed = true;
        }
        if (source == null) {
            addError(MessageFormat.format(
                    WindowsEventLoggerMessageBundle.WEL_APPENDER_MISSING_REQUIRED_ELEMENT,
                    getName(),
                    "source"));
            failed = true;
        }
        // Checked before any registry work because the registry values store this same path.
        if (!Files.isRegularFile(getI18NDLLPath())) {
            addError(MessageFormat.format(
                    WindowsEventLoggerMessageBundle.WEL_APPENDER_MISSING_I18N_DLL,
                    getName(),
                    getI18NDLLPath()));
            failed = true;
        }

        // set up registry
        if (!failed) {
            // Only attempted once layout, source and DLL are valid, so no half-configured key is
            // written for a bad configuration.
            if (!setupRegistry()) {
                addError(MessageFormat.format(
                        WindowsEventLoggerMessageBundle.WEL_APPENDER_REGISTRY_SETUP_ERROR,
                        getName(),
                        Kernel32.INSTANCE.GetLastError()));
                failed = true;
            }
        }

        // get the Windows Event Logger handle to send messages to
        if (!failed) {
            // Registration needs the source registry entries that setupRegistry has just written
            // locally. A remote server must already have them.
            if ((eventSourceHandle = Advapi32.INSTANCE.RegisterEventSource(server, source)) == null) {
                addError(MessageFormat.format(
                        WindowsEventLoggerMessageBundle.WEL_APPENDER_EVENT_SOURCE_REGISTER_ERROR,
                        getName(),
                        server == null ?
                                WindowsEventLoggerMessageBundle.WEL_APPENDER_LOCAL_SERVER :
                                server,
                        source,
                        Kernel32.INSTANCE.GetLastError()));
                failed = true;
            }
        }

        // isStarted() stays false unless every step succeeded, which leaves eventSourceHandle
        // unused in append().
        if (!failed) {
            super.start();
        }
    }

    /**
     * Return the I18N DLL path.  The dll is provided in the given path in order to log to categories.
     *
     * @return the dll location; relative to a directory named TIBCO_EP_HOME if the TIBCO_EP_HOME env property is not set
     */
    Path getI18NDLLPath() {
        // With TIBCO_EP_HOME=C:\ep the result is C:\ep\distrib\kabira\bin\windowseventlogger.dll.
        // When it is unset, the result is the relative path
        // TIBCO_EP_HOME\distrib\kabira\bin\windowseventlogger.dll, resolved against the working
        // directory.
        String installRoot = System.getenv(TIBCO_EP_HOME);
        return Paths.get(
                installRoot == null ?
                        TIBCO_EP_HOME :
                        installRoot,
                CATEGORY_EVENT_I18N_DLL);
    }

    /**
     * Set up the local registry by creating the required application and source entries if
     * they don't already exist.
     *
     * @return whether the registry entries were successfully set up
     */
    private boolean setupRegistry() {
        // build the elements of the registry key
        final String applicationRegistryKeyPath = REGISTRY_ROOT_PATH + application;
        // For application "Application" and source "cluster1_node1" this is
        // SYSTEM\CurrentControlSet\Services\EventLog\Application\cluster1_node1.
        final String sourceRegistryKeyPath      = String.format("%s\\%s", applicationRegistryKeyPath, source);

        // check whether the source key exists using the root key path
        if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, sourceRegistryKeyPath)) {

            // if the source key doesn't exist, check the application key exists and, if not, create it
            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_LOCAL_MACHINE, applicationRegistryKeyPath)) {
                // The application key is the parent of the source key, so it has to exist before
                // the source key can be created.
                if (!Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, applicationRegistryKeyPath)) {
                    return false;
                }
            }

            // create source key
            if (!Advapi32Util.registryCreateKey(WinReg.HKEY_LOCAL_MACHINE, sourceRegistryKeyPath)) {
                return false;
            }
        }

        // add the category details, ensure they always match the required values
        Advapi32Util.registrySetIntValue(
                WinReg.HKEY_LOCAL_MACHINE,
                sourceRegistryKeyPath,
                REGISTRY_VALUE_CATEGORY_COUNT,
                I18N_DLL_CATEGORY_COUNT);
        // Category and event messages both come from the same DLL.
        Advapi32Util.registrySetStringValue(
                WinReg.HKEY_LOCAL_MACHINE,
                sourceRegistryKeyPath,
                REGISTRY_VALUE_CATEGORY_MESSAGE_FILE,
                getI18NDLLPath().toString());
        Advapi32Util.registrySetStringValue(
                WinReg.HKEY_LOCAL_MACHINE,
                sourceRegistryKeyPath,
                REGISTRY_VALUE_EVENT_MESSAGE_FILE,
                getI18NDLLPath().toString());

        // supported event types are error, warning & info
        int typesSupported = REGISTRY_VALUE_EVENTLOG_ERROR_TYPE |
                             REGISTRY_VALUE_EVENTLOG_WARNING_TYPE |
                             REGISTRY_VALUE_EVENTLOG_INFORMATION_TYPE;
        // Bitmask of the three event types. TRACE, DEBUG and INFO all map to the information type,
        // so no other type is ever reported.
        Advapi32Util.registrySetIntValue(
                WinReg.HKEY_LOCAL_MACHINE,
                sourceRegistryKeyPath,
                REGISTRY_VALUE_TYPES_SUPPORTED,
                typesSupported);

        return true;
    }

    /**
     * Can be called more than once: clearing eventSourceHandle prevents a second
     * DeregisterEventSource on the same handle.
     */
    @Override
    public void stop() {

        // can only stop if we have a handle
        if (eventSourceHandle != null) {

            // deregister as the log appender
            Advapi32.INSTANCE.DeregisterEventSource(eventSourceHandle);
            eventSourceHandle = null;
        }

        super.stop();
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the event source handle if the appender was never stopped. After an earlier
        // stop() this does no deregistration.
        stop();
        super.finalize();
    }

    @Override
    protected void append(final ILoggingEvent logEvent) {
        // A single insertion string, so logItems.length passed to ReportEvent is always 1.
        final String[] logItems = {layout.doLayout(logEvent)};

        // convert from Logback log level to WEL event type and category ID
        final int logLevelInt = logEvent.getLevel().toInt();

        // report the event; no user SID and no raw data are passed
        Advapi32.INSTANCE.ReportEvent(
                eventSourceHandle,
                logbackLevelToWELEventType(logLevelInt),
                logbackLevelToWELCategoryID(logLevelInt),
                I18N_DLL_MESSAGE_ID,
                null,
                logItems.length,
                0,
                logItems,
                null);
    }

    //==================================================================================================================
    // Private methods
    //==================================================================================================================

    /**
     * Converts a logback log level to a Windows Event Logger event type.
     *
     * @param level the log level to convert
     * @return the converted event type
     */
    private int logbackLevelToWELEventType(final int level) {
            // Levels other than WARN and ERROR, including any unknown level, are reported as
            // information.
            switch (level) {
                case Level.TRACE_INT:
                case Level.DEBUG_INT:
                case Level.INFO_INT:
                    return WinNT.EVENTLOG_INFORMATION_TYPE;

                case Level.WARN_INT:
                    return WinNT.EVENTLOG_WARNING_TYPE;

                case Level.ERROR_INT:
                    return WinNT.EVENTLOG_ERROR_TYPE;

                default:
                    return WinNT.EVENTLOG_INFORMATION_TYPE;
            }
    }

    /**
     * Converts a logback log level to a Windows Event Logger category ID.
     *
     * @param level the log level to convert
     * @return the converted category ID
     */
    private int logbackLevelToWELCategoryID(final int level) {
        // Unknown levels fall back to the trace category, the highest ID the registry declares.
        switch (level) {
            case Level.TRACE_INT:
                return I18N_DLL_TRACE_CATEGORY_ID;

            case Level.DEBUG_INT:
                return I18N_DLL_DEBUG_CATEGORY_ID;

            case Level.INFO_INT:
                return I18N_DLL_INFO_CATEGORY_ID;

            case Level.WARN_INT:
                return I18N_DLL_WARN_CATEGORY_ID;

            case Level.ERROR_INT:
                return I18N_DLL_ERROR_CATEGORY_ID;

            default:
                return I18N_DLL_TRACE_CATEGORY_ID;
        }
    }
}
