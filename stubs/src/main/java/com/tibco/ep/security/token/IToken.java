// Stand-in for the security service's authentication token (a sign-in service is not rebuilt).
package com.tibco.ep.security.token;

public interface IToken
{
    /**
     * Ends the token's validity.
     */
    void revoke();
}
