// Stand-in for the runtime's transaction: runs its body serialized with the other transactions of
// this engine.
package com.kabira.platform;

public abstract class Transaction
{
    private static final Object s_lock = new Object();
    private final String m_name;

    public Transaction(String name)
    {
        m_name = name;
    }

    protected abstract void run();

    public void execute()
    {
        synchronized (s_lock)
        {
            run();
        }
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
