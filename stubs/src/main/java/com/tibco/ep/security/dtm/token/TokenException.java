// Stand-in for the security service's token failure (a sign-in service is not rebuilt).
package com.tibco.ep.security.dtm.token;

public class TokenException extends Exception
{
    public TokenException(String message)
    {
        super(message);
    }
}
