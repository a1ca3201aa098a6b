package com.tibco.ep.dtm.enginenotifier;

/**
 * Clients wanting to be notified of engine life-cycle events must register
 * instances of concrete implementations using the {@link EngineNotifier} class.
 * 
 * <p>Upon successful registration one of the following methods will be called
 * on the administration engine when another engine notifies it.
 * 
 * <ol>
 *   <li>{@link #started(IEngineInformation)}</li>
 *   <li>{@link #stopping(IEngineInformation)}</li>
 * </ol>
 */
public interface IEngineNotifier {

    /**
     * Invoked when the engine described by engineInfo has started
     * 
     * @param engineInfo the engine data on the engine for which this method
     * has been invoked
     */
    void started(IEngineInformation engineInfo);

    /**
     * Invoked when the engine described by engineInfo is stopping
     * 
     * @param engineInfo the engine data on the engine for which this method
     * has been invoked
     */
    void stopping(IEngineInformation engineInfo);
}
