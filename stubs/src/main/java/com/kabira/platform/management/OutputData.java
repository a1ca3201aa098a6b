// Stand-in for the runtime's client-side output of a command: here a file on this machine.
package com.kabira.platform.management;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public class OutputData
{
    private final String m_destination;
    private OutputStream m_stream;

    OutputData(String destination)
    {
        m_destination = destination;
    }

    public String destination()
    {
        return m_destination;
    }

    public OutputStream outputStream()
    {
        try
        {
            if (m_stream == null)
            {
                m_stream = new FileOutputStream(m_destination);
            }
            return m_stream;
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    void close() throws IOException
    {
        if (m_stream != null)
        {
            m_stream.close();
        }
    }
}
