// Stand-in for the runtime's node statistics: the history target streams one row a second of
// this engine's transactions, the machine's CPU and the store's memory.
package com.kabira.platform.management;

import com.kabira.platform.Transaction;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@ManagementTarget(name = "history", description = "Node statistics history")
public class HistoryTarget extends Target
{
    @Command(description = "Stream the node statistics, one row a second, until cancelled")
    public void stream()
    {
        setColumns(List.of("Transactions", "Average Transaction Latency (usecs)", "Transaction Deadlocks",
            "CPU % User", "CPU % System", "CPU % Idle", "Shared Memory Used", "Shared Memory Total"), null);
        long[] cpu = cpuTicks();
        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                Thread.sleep(1000);
                long[] transactions = Transaction.takeStatistics();
                long[] now = cpuTicks();
                long total = Math.max(1, (now[0] - cpu[0]) + (now[1] - cpu[1]) + (now[2] - cpu[2]));
                Runtime memory = Runtime.getRuntime();
                // In this stub the deadlock column is always 0 and the two shared memory columns
                // hold this JVM's heap figures, unlike the runtime, which reports its own
                // deadlocks and shared memory store.
                addRow(new String[] {
                    Long.toString(transactions[0]),
                    Long.toString(transactions[0] == 0 ? 0 : transactions[1] / transactions[0] / 1000),
                    "0",
                    Long.toString((now[0] - cpu[0]) * 100 / total),
                    Long.toString((now[1] - cpu[1]) * 100 / total),
                    Long.toString((now[2] - cpu[2]) * 100 / total),
                    Long.toString(memory.totalMemory() - memory.freeMemory()),
                    Long.toString(memory.maxMemory()) });
                cpu = now;
            }
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
        }
        commandComplete();
    }

    /**
     * @return the machine's user, system and idle ticks from /proc/stat
     */
    private static long[] cpuTicks()
    {
        try
        {
            String[] fields = Files.readAllLines(Paths.get("/proc/stat")).get(0).trim().split("\\s+");
            return new long[] { Long.parseLong(fields[1]) + Long.parseLong(fields[2]), Long.parseLong(fields[3]),
                Long.parseLong(fields[4]) };
        }
        catch (IOException | RuntimeException ex)
        {
            return new long[] { 0, 0, 0 };
        }
    }
}
