// Stand-in for the runtime's component failure: a notifier throws it to stop its engine starting.
package com.kabira.platform.component;

public class ComponentException extends Exception
{
    public ComponentException(String message)
    {
        super(message);
    }
}
