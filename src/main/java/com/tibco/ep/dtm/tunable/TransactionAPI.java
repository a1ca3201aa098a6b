/*
 * Static native accessors for transaction tuning: a timeout in seconds, a count of completed
 * transactions and a maximum backoff in milliseconds. Each value has a matching getter and setter,
 * and no instances exist.
 */
package com.tibco.ep.dtm.tunable;

public final class TransactionAPI
{
    private TransactionAPI () { }
    public final static native int getTimeoutSeconds ();
    public final static native void setTimeoutSeconds (int value);
    public final static native int getNumberCompletedTransactions ();
    public final static native void setNumberCompletedTransactions (int value);
    public final static native int getMaximumBackoffMilliseconds ();
    public final static native void setMaximumBackoffMilliseconds (int value);
    private final static String _RuntimeType = "tunable::TransactionAPI";
}
