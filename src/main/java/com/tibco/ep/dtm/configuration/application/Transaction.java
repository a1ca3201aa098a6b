/*
 * Transaction settings seeded from ApplicationDefinition's DEFAULT_ constants: a 60 second
 * timeout, 1000 completed transactions and a maximum backoff of 10000 ms, which is 10 seconds.
 */
package com.tibco.ep.dtm.configuration.application;

import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;

final class Transaction extends Configuration {
    long timeoutSeconds = ApplicationDefinition.DEFAULT_TIMEOUT_SECONDS;
    long numberCompletedTransactions = ApplicationDefinition.DEFAULT_NUMBER_COMPLETED_TRANSACTIONS;
    long maximumBackoffMilliseconds = ApplicationDefinition.DEFAULT_MAXIMUM_BACKOFF_MILLISECONDS;

    @Override
    public String toString() {
        return "Transaction [timeoutSeconds=" + timeoutSeconds + ", numberCompletedTransactions="
                + numberCompletedTransactions + ", maximumBackoffMilliseconds=" + maximumBackoffMilliseconds + "]";
    }

}
