// Stand-in for the runtime's transaction: runs its body serialized with the other transactions of
// this engine.
package com.kabira.platform;

public abstract class Transaction
{
    private static final Object s_lock = new Object();
    private static long s_count;
    private static long s_nanoseconds;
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
            long start = System.nanoTime();
            try
            {
                // Nothing is rolled back when run throws in this stub, unlike the runtime, which
                // undoes the transaction's work.
                run();
            }
            finally
            {
                s_count++;
                s_nanoseconds += System.nanoTime() - start;
            }
        }
    }

    /**
     * @return the number of transactions and their total nanoseconds since the last call
     */
    public static long[] takeStatistics()
    {
        synchronized (s_lock)
        {
            long[] statistics = { s_count, s_nanoseconds };
            s_count = 0;
            s_nanoseconds = 0;
            return statistics;
        }
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
