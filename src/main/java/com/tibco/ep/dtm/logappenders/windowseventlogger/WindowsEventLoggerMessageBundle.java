package com.tibco.ep.dtm.logappenders.windowseventlogger;

import com.tibco.ep.dtm.logging.MessageBundle;

/**
 * Message bundle for messages for the Windows Event Logger appender.
 *
 * The fields are not defined as final so that initializeMessages can fill them in.
 */
@SuppressWarnings("CanBeFinal")
public class WindowsEventLoggerMessageBundle extends MessageBundle {

    //==================================================================================================================
    // Messages
    //==================================================================================================================

    public static String WEL_APPENDER_REGISTRY_SETUP_ERROR;

    /**
     * Formatted with the appender name, the server (or WEL_APPENDER_LOCAL_SERVER when null), the
     * source and the last Win32 error code.
     */
    public static String WEL_APPENDER_EVENT_SOURCE_REGISTER_ERROR;

    public static String WEL_APPENDER_WINDOWS_REQUIRED;

    public static String WEL_APPENDER_MISSING_I18N_DLL;

    public static String WEL_APPENDER_MISSING_REQUIRED_ELEMENT;

    /**
     * Substituted for a null server when reporting a registration failure.
     */
    public static String WEL_APPENDER_LOCAL_SERVER;

    static {
        // Runs when the class is initialized, so the fields are filled before the appender first
        // formats a message.
        initializeMessages(WindowsEventLoggerMessageBundle.class);
    }
}
