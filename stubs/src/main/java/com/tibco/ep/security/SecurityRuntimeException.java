// Stand-in for the security service's failure (a sign-in service is not rebuilt).
package com.tibco.ep.security;

public class SecurityRuntimeException extends RuntimeException
{
    public SecurityRuntimeException(String message)
    {
        super(message);
    }
}
