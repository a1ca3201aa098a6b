// Stand-in for the runtime's out parameter: a value the callee sets for the caller.
package com.kabira.platform;

public class OutParameter<T>
{
    private T m_value;

    public T getValue()
    {
        return m_value;
    }

    public void setValue(T value)
    {
        m_value = value;
    }
}
