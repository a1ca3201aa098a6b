// Stand-in for the security service's token factory (a sign-in service is not rebuilt): a token
// names its user and node until it is revoked.
package com.tibco.ep.security.dtm.token;

import com.tibco.ep.security.token.IToken;

public class TokenFactory
{
    private final String m_node;

    public TokenFactory(String node)
    {
        m_node = node;
    }

    public IToken createToken(String user) throws TokenException
    {
        if (user == null || user.isEmpty())
        {
            throw new TokenException("No user to create a token for on node " + m_node);
        }
        return new IToken()
        {
            private boolean m_revoked;

            @Override
            public void revoke()
            {
                m_revoked = true;
            }

            @Override
            public String toString()
            {
                return "token of " + user + " on " + m_node + (m_revoked ? " (revoked)" : "");
            }
        };
    }
}
