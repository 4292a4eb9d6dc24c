package com.raltaro.wasoc.internal.executor;

import com.raltaro.wasoc.api.executor.WaSocStoppableConnectionExecutor;
import com.raltaro.wasoc.api.executor.WaSocWorker;
import com.raltaro.wasoc.internal.executor.thread.WaSocRunnable;

/**
 * Erbt von der Class <code>WaSocRunnable</code>. Als Implementierung dem Basisinterface <code>WaSocStoppableConnectionExecutor</code>
 * Idee ist, dass unten die Runnable (d.h. <code>executeWork()</code> die Methode 
 * das <code>executeWorkLoop()</code> der Arbeiter-Class (<code>worker</code>) ausfuehrt. Diese 
 * laesst dann alle Conns der Reihe nach ausfuehren.
 * 
 * 
 */
public class WaSocDefaultConnectionExecutor extends WaSocRunnable implements WaSocStoppableConnectionExecutor {

	/** Referenz auf den Worker, der jeweils seine Verbindungen ausfuehrt... */	
	private final WaSocWorker worker;

	/**
	 * Dieser Konstruktor merkt sich den jeweiligen Worker <code>worker</code>, der 
	 * dann im Thread seinen Arbeitsteil verrichtet und dann wieder die Kontrolle in 
	 * die Verbindungsverwaltung im Worker zurueckgibt.
	 * 
	 * @param worker ..der Ausfuehrende
	 */
	public WaSocDefaultConnectionExecutor(WaSocWorker worker) {
		
		// The executor takes the worker's name, which is also the key used by the factory.
		super(worker.getWorkerName());
		this.worker = worker;
	}

	@Override
	public String getRuntimeStateString() {
		return String.valueOf(getRuntimeState());
	}

	@Override
	public boolean waitUntilStarted() {
		// Nicht auf RUNNING warten, da dieser Zustand ggf. nie erreicht wird.
		// Deshalb: nur bis "nicht mehr INITIAL" bzw. "STARTING" warten und dann... den Istzustand zurueckmelden:
		if (getRuntimeState().isInitial() || getRuntimeState().isStarting()) {
			runtimeStateManager.waitForStableState(false);
		}
		return runtimeStateManager.isRunning();
	}

	/**
	 * Diese Methode hier wird aus dem Thread heraus gerufen und
	 * ruft die Methde in der Worker-Class auf, um arbeiten zu lassen.
	 */
	@Override
	protected void executeWork() throws Exception {
		worker.executeWorkLoop();
	}

	/**
	 * Diese Methode ruft die Track-Methode in der Worker-Klasse auf, damit
	 * die Verbindungsverwaltung Bescheid weiss. 
	 * 
	 * @see com.raltaro.wasoc.internal.executor.thread.WaSocRunnable#onStart()
	 */
	@Override
	protected void onStart() {
		
		// Called from the runnable's start hook so the worker's connection handling records the
		// executor as active.
		worker.trackExecutorStarted();
	}

	/**
	 * Meldet dem Worker das Ende der Ausfuehrung.
	 * @param exception Exception, oder null
	 * @see com.raltaro.wasoc.internal.executor.thread.WaSocRunnable#onStop(java.lang.Throwable)
	 */
	@Override
	protected void onStop(Throwable exception) {
		
		// exception is null on a normal end; the worker decides how to handle a failure.
		worker.trackExecutorTerminated(exception);
	}
	
	@Override
	public void requestStop() {
		
		super.requestStop();
	}
}
