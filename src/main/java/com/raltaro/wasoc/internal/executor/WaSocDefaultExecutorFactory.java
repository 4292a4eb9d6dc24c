/*
 * Creates one connection executor per worker and registers it by worker name, then starts and
 * stops the registered executors through the shared ExecutorService. An executor is submitted only
 * while its runtime state is OFF, INITIAL or FAILURE; startAll skips other states with a log
 * entry, while start throws. Stopping requests the stop and then blocks until the executor is no
 * longer running.
 */
package com.raltaro.wasoc.internal.executor;

import com.raltaro.wasoc.api.executor.WaSocConnectionExecutor;
import com.raltaro.wasoc.api.executor.WaSocThreadPoolExecutorFactory;
import com.raltaro.wasoc.api.executor.WaSocWorker;
import com.raltaro.wasoc.internal.executor.thread.WaSocRunnable;
import com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory, um <code>WaSocConnectionExecutor</code>-Implementierungen zu liefern.
 */
public class WaSocDefaultExecutorFactory implements WaSocThreadPoolExecutorFactory {

	private static final Logger log = LoggerFactory.getLogger(WaSocDefaultExecutorFactory.class);

	/** In diesen Zustaenden darf ein Worker (noch einmal) submittet werden */
	public static final Set<WaSocRuntimeState> STARTABLE_STATES = new HashSet<>(Arrays.asList(WaSocRuntimeState.OFF,
			WaSocRuntimeState.INITIAL, WaSocRuntimeState.FAILURE));

	
	private final ExecutorService executorService;
	/**
	 * Keyed by worker name, so a second createExecutor call with the same name replaces the
	 * earlier executor, and startAll and stopAll reach only the newest one.
	 */
	private final Map<String, WaSocRunnable> workExecutors = new ConcurrentHashMap<>();

	public WaSocDefaultExecutorFactory(ExecutorService executorService) {

		this.executorService = executorService;
	}

	@Override
	public ExecutorService getExecutorService() {
		return executorService;
	}

	@Override
	public WaSocConnectionExecutor createExecutor(WaSocWorker worker) {
		
		WaSocDefaultConnectionExecutor workExecutor = new WaSocDefaultConnectionExecutor(worker);
		workExecutors.put(worker.getWorkerName(), workExecutor);
		return workExecutor;
	}
	
	@Override
	public void startAll() {
		
		for (WaSocRunnable workExecutor : workExecutors.values()) {
			WaSocRuntimeState currentState = workExecutor.getRuntimeState();
			// Submitting only from these states keeps an executor that is starting or running from
			// being handed to the pool a second time.
			if (STARTABLE_STATES.contains(currentState)) {
				executorService.submit(workExecutor);
				log.info("Work executor {} is submitted to executor service", workExecutor);
			} else {
				log.info("Work executor {} is not submitted to executor service because it is in state {}",
					workExecutor, currentState);
			}
		}
	}
	
	@Override
	public void stopAll() {

		// Each stop call waits for its executor before the next is asked to stop, so the total
		// wait is the sum of the individual waits.
		for (String workerName : workExecutors.keySet()) {
			stop(workerName);
		}
	}
	
	@Override
	public void start(String workerName) {
		
		WaSocRunnable workExecutor = workExecutors.get(workerName);
		if (workExecutor == null) {
			throw new IllegalArgumentException("Work executor " + workerName + " not registered! "
				+ "All registerd workers: " + workExecutors.keySet());
		}
		WaSocRuntimeState currentState = workExecutor.getRuntimeState();
		// Unlike startAll, a state outside STARTABLE_STATES here is an error for the caller.
		if (STARTABLE_STATES.contains(currentState)) {
			executorService.submit(workExecutor);
			log.info("Work executor {} is submitted to executor service", workExecutor);
		} else {
			throw new IllegalStateException("Work executor " + workExecutor + " can not be started because"
				+ " it is in state " + currentState + " (it is not submitted to executor service)");
		}
	}
	
	@Override
	public  void stop(String workerName) {

		WaSocRunnable workExecutor = workExecutors.get(workerName);
		if (workExecutor == null) {
			throw new IllegalArgumentException("Work executor " + workerName + " not registered! "
				+ "All registerd workers: " + workExecutors.keySet());
		}
		
		workExecutor.requestStop();
		log.info("Work executor {} is requested to stop (executed by {})", workExecutor, workExecutor.getExecutionThreadName());
		// requestStop only signals; this call makes stop return only after the executor has left
		// the running state.
		workExecutor.awaitNotRunning();
	}
}
