// Stand-in for the security service's administration authenticator (a sign-in service is not
// rebuilt): the user behind a console command is the user who runs the node.
package com.tibco.ep.security.dtm.admin;

public final class DTMAdminAuthenticator
{
    private static final DTMAdminAuthenticator s_instance = new DTMAdminAuthenticator();

    private DTMAdminAuthenticator()
    {
    }

    public static DTMAdminAuthenticator getOrCreate()
    {
        return s_instance;
    }

    public String getCurrentAuthenticatedPrincipal()
    {
        return System.getProperty("user.name");
    }
}
