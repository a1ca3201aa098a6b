// Stand-in for the runtime's key manager: makes queries on a managed class's named key.
package com.kabira.platform;

public class KeyManager<T>
{
    public KeyQuery<T> createKeyQuery(Class<T> type, String keyName)
    {
        return new KeyQuery<>(type, keyName);
    }
}
