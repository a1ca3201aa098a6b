/*
 * Carries transaction tuning values with their defaults: timeoutSeconds of 60,
 * numberCompletedTransactions of 1000 and maximumBackoffMilliseconds of 10000. They apply to each
 * Transaction that Execution creates until they are changed.
 */
package com.tibco.ep.dtm.configuration.runtime;

import com.kabira.platform.annotation.Managed;

/**
 * The DTM transaction settings.
 *
 */
@Managed
public class Transaction {
    public long timeoutSeconds = 60L;
    public long numberCompletedTransactions = 1000L;
    public long maximumBackoffMilliseconds = 10000L;

    @Override
    public String toString() {
        return "Transaction ["                                         +
                "timeoutSeconds=" + this.timeoutSeconds + ", "         +
                "numberCompletedTransactions=" +  this.numberCompletedTransactions + ", " +
                "maximumBackoffMilliseconds=" + this.maximumBackoffMilliseconds +
                "]";
    }
}
