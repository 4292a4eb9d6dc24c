package com.raltaro.wasoc.internal.executor.thread.state;

import static com.raltaro.wasoc.internal.WaSocUtilities.getCurrentThreadStackTraceString;
import static com.raltaro.wasoc.internal.WaSocUtilities.getThreadStackTraceString;
import static com.raltaro.wasoc.internal.WaSocUtilities.nullSafeEquals;
import static com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState.FAILURE;
import static com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState.INITIAL;
import static com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState.OFF;
import static com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState.RUNNING;
import static com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState.STARTING;
import static com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState.STOPPING;
import static com.raltaro.wasoc.internal.executor.thread.state.WaSocRuntimeState.UNKNOWN;
import static java.util.Arrays.asList;
import static java.util.Objects.requireNonNull;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the runtime state (INITIAL, STARTING, RUNNING, STOPPING, OFF, FAILURE, UNKNOWN) of an owner such as a thread
 * or service.
 */
public class WaSocRuntimeStateManager {

	private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public static final long WAIT_WARN_TIMEOUT_DEFAULT = 10_000;
	/**
	 * Thirty minutes in milliseconds (30 * 60,000 = 1,800,000).
	 */
	public static final long WAIT_EXCEPTION_TIMEOUT_DEFAULT = 30 * 60_000;

	private final String ownerName;
	private final Class<?> ownerType;
	private final Object ownerInstance;

	private volatile long lastStartingTimestamp = -1;
	private volatile long lastStartTimestamp = -1;
	private volatile long lastStoppingTimestamp = -1;
	private volatile long lastStopTimestamp = -1;
	private volatile long lastFailureTimestamp = -1;
	private volatile String failuerReason = null;

	private volatile long lastDuration = -1;
	private volatile long completeDuration = -1;

	private final AtomicReference<WaSocRuntimeState> state = new AtomicReference<>();

	private final Object stateMutex = new Object();

	private volatile Thread startingThread = null;
	private volatile Thread executingThread = null;
	private volatile Thread previousExecutingThread = null;

	/**
	 * Not volatile and not guarded by stateMutex, so values set from one thread are not guaranteed
	 * to be seen by waiters in another thread.
	 */
	private long waitWarnTimeout = WAIT_WARN_TIMEOUT_DEFAULT;
	private long waitExceptionTimeout = WAIT_EXCEPTION_TIMEOUT_DEFAULT;

	public WaSocRuntimeStateManager(final String ownerName, final Object owner, final Class<?> ownerType) {
		this.ownerType = ownerType;
		this.ownerName = ownerName;
		this.ownerInstance = owner;
		setState(INITIAL);
	}

	public WaSocRuntimeStateManager(final String ownerName, final Object owner) {
		this(ownerName, owner, null);
	}

	@Deprecated
	public WaSocRuntimeStateManager(final String ownerName) {
		this(ownerName, null, null);
	}

	/**
	 * Copy constructor for the read-only view. It does not call setState, so this instance's own
	 * state field stays null, and the view must get every state through the delegate.
	 */
	private WaSocRuntimeStateManager(final WaSocRuntimeStateManager delegate) {
		this.ownerName = delegate.ownerName;
		this.ownerType = delegate.ownerType;
		this.ownerInstance = delegate.ownerInstance;
	}

	public WaSocRuntimeStateManager setWaitTimeout(final long warnTimeout, final long exceptionTimeout) {
		this.waitWarnTimeout = warnTimeout;
		this.waitExceptionTimeout = exceptionTimeout;
		return this;
	}

	public synchronized void setExecutingThread(final Thread newWExecutingThread) {
		// The previous thread only changes when a different thread is set, so setting the same
		// thread again keeps the earlier one for diagnostics.
		if (!nullSafeEquals(executingThread, newWExecutingThread)) {
			previousExecutingThread = executingThread;
		}
		// The assignment runs after recording the previous thread, so a null argument throws, but
		// previousExecutingThread has already been updated.
		executingThread = requireNonNull(newWExecutingThread, "must not set executing thread to null for " + this);
	}

	/**
	 * Keeps the last executing thread in previousExecutingThread so that timeout diagnostics can
	 * still dump its stack.
	 */
	public synchronized void resetExecutingThread() {
		previousExecutingThread = executingThread;
		executingThread = null;
	}

	public synchronized Thread getExecutingThread() {
		return executingThread;
	}

	/**
	 * Each call creates a new view object; it shares state with this manager, but changing calls
	 * on it throw UnsupportedOperationException.
	 */
	public WaSocRuntimeStateManager getReadonlyView() {
		return new AcxReadonlyRuntimeStateManager(this);
	}

	public WaSocRuntimeState getState() {
		return state.get();
	}

	protected WaSocRuntimeStateManager setState(final WaSocRuntimeState val) {
		synchronized (stateMutex) {
			final WaSocRuntimeState oldState = state.get();
			state.set(val);
			// Only the thread that switched to STARTING is remembered. Any other transition clears
			// it, so awaitAndAssertRunning can tell whether the caller would be waiting on itself.
			startingThread = (state.get().isStarting() ? Thread.currentThread() : null);
			// Wakes every thread blocked in waitForState so it re-checks the new state.
			stateMutex.notifyAll();
			if (log.isDebugEnabled()) {
				final String startingThreadIsInterrupted = (
						startingThread != null ? ("" + startingThread.isInterrupted()) : "n/a");
				log.debug("Switched state of {} from {} to {} (starting thread: {} (isInterrupted: {}), current thread: {} "
								+ "(isInterrupted: {})); state manager for {} (Instance: {})", getOwnerString(), oldState, state.get()
						, startingThread, startingThreadIsInterrupted, Thread.currentThread().getName(),
						Thread.currentThread().isInterrupted(), this, System.identityHashCode(this));
			}
			// OFF to STOPPING is still allowed, but a stack trace is logged so the caller can be
			// found.
			if (OFF.equals(oldState) && STOPPING.equals(state.get())) {
				log.warn(
						"Unexpected switch form OFF to STOPPING for {}! Current Thread: {}. Executing Thread: {}. Call stack:", getOwnerString(),
						Thread.currentThread(), getExecutingThread(), new Exception("CALL STACK"));
			}
			// Every transition clears the failure reason, so failure() has to store its reason
			// after calling setState, not before.
			failuerReason = null;
		} // synchronized (stateMutex)
		return this;
	}

	public WaSocRuntimeStateManager starting() {
		// The state and the wait use no common lock here, so concurrent callers may both pass the
		// check. Waiting for a stable state or STARTING keeps a new start from overlapping a
		// running stop; only the caller that sees a non-STARTING state stamps the starting time.
		if (!isStarting()) {    // only the first call to starting() waits and updates the starting timestamp
			// there might be more than 1 caller in parallel -> wait until one of them get the state starting
			waitForStableState(true, STARTING);
			lastStartingTimestamp = System.currentTimeMillis();
		}
		return setState(STARTING);
	}

	public void running() {
		lastStartTimestamp = System.currentTimeMillis();
		setState(RUNNING);
	}

	public void failure(final String reason) {
		lastFailureTimestamp = System.currentTimeMillis();
		lastStopTimestamp = System.currentTimeMillis();
		// Run time of this start. Example: start at 1000 and failure at 4000 gives 3000, which is
		// added to the running total in completeDuration. A start that never reached running()
		// has run for 0 ms.
		lastDuration = (lastStartTimestamp < 0 || lastStartTimestamp < lastStartingTimestamp) ? 0 : lastStopTimestamp - lastStartTimestamp;
		completeDuration = (completeDuration < 0 ? lastDuration : (completeDuration + lastDuration));
		// Must stay after setState(FAILURE), which resets failuerReason to null; both under the
		// state mutex, so a woken waiter sees the reason.
		synchronized (stateMutex) {
			setState(FAILURE);
			failuerReason = reason;
		}
	}

	public void requestStop() {
		// Stop requests in OFF or FAILURE are ignored, so stopping twice does not reopen a
		// finished owner.
		if (!isOff() && !isFailure()) {
			stopping();
		} else {
			log.debug("Stop requested for {} already in state {} -> ignore it", getOwnerString(), state.get());
		}
	}

	public void stopping() {
		stopping(true);
	}

	/**
	 * With waitForStableState false, stopping may interrupt an ongoing start; the state jumps to
	 * STOPPING at once and only a warning is logged.
	 */
	public void stopping(final boolean waitForStableState) {
		if (!isStopping()) {
			if (waitForStableState) {
				// wait until the state is INITIAL, OFF, RUNNING, FAILURE or STOPPING
				waitForStableState(true, STOPPING);
			} else if (isStarting()) {
				log.warn("Stopping {} while in state {}! Abort start and stop process!", getOwnerString(), getState());
			}
			lastStoppingTimestamp = System.currentTimeMillis();
		}
		setState(STOPPING);
	}

	public void off() {
		lastStopTimestamp = System.currentTimeMillis();
		// Same bookkeeping as failure(): lastDuration is the span since the last running(), and
		// completeDuration accumulates it over every start/stop cycle.
		lastDuration = (lastStartTimestamp < 0 || lastStartTimestamp < lastStartingTimestamp) ? 0 : lastStopTimestamp - lastStartTimestamp;
		completeDuration = (completeDuration < 0 ? lastDuration : (completeDuration + lastDuration));
		setState(OFF);
	}

	public void initial() {
		// Going through off() records the stop timestamp and durations before the state returns to
		// INITIAL, unless off() or failure() has recorded them already.
		if (!isOff() && !isFailure()) {
			off();
		}
		setState(INITIAL);
	}

	public WaSocRuntimeStateManager unknown() {
		final WaSocRuntimeState actState = getState();
		// UNKNOWN may only be entered from a non-active state, so it can never overwrite STARTING,
		// RUNNING or STOPPING.
		final List<WaSocRuntimeState> allowedStates = Arrays.asList(UNKNOWN, INITIAL, OFF, FAILURE);
		if (!allowedStates.contains(actState)) {
			throw new IllegalStateException(
					"Setting state to unknown is only allowed in states " + allowedStates + " but current state is " + actState + ". ("
							+ this + ")");
		}
		return setState(UNKNOWN);
	}

	public boolean isInitial() {
		return INITIAL.equals(getState());
	}

	public boolean isRunning() {
		return RUNNING.equals(getState());
	}

	public boolean isOff() {
		return OFF.equals(getState());
	}

	public boolean isStarting() {
		return STARTING.equals(getState());
	}

	public boolean isStopping() {
		return STOPPING.equals(getState());
	}

	public boolean isFailure() {
		return FAILURE.equals(getState());
	}

	public boolean isUnknown() {
		return UNKNOWN.equals(getState());
	}

	public long getLastStartingTimestamp() {
		return lastStartingTimestamp;
	}

	public long getLastStartTimestamp() {
		return lastStartTimestamp;
	}

	public long getLastStoppingTimestamp() {
		return lastStoppingTimestamp;
	}

	public long getLastStopTimestamp() {
		return lastStopTimestamp;
	}

	public long getLastDuration() {
		return lastDuration;
	}

	/**
	 * Returns -1 if never started. Before the first stop it returns the live time since start; for
	 * example, start 1000 and now 1500 gives 500. After that it returns the accumulated total,
	 * without the current run.
	 */
	public long getCompleteDuration() {
		if (lastStartTimestamp < 0) {
			return -1;
		} else if (completeDuration < 0) {
			return (System.currentTimeMillis() - lastStartTimestamp);
		} else {
			return completeDuration;
		}
	}

	public long getLastFailureTimestamp() {
		return lastFailureTimestamp;
	}

	public String getFailuerReason() {
		return failuerReason;
	}

	/**
	 * Expects that the owner has the state RUNNING or STARTING and throws an {@link UnexpectedStateException} if not.
	 *
	 * @throws UnexpectedStateException
	 */
	public void assertRunningOrStarting() {
		// Reads the field, not getState(), so this check is only valid on the manager that owns
		// the state; the view overrides it to call the delegate.
		if (!state.get().isRunning() && !state.get().isStarting()) {
			throw new UnexpectedStateException(getOwnerString() + " not running, but in state " + this);
		}
	}

	/**
	 * Waits until the owner has the state RUNNING. If the current state is STOPPING* or OFF an {@link
	 * IllegalStateException} is thrown and if the current state is FAILURE an {@link IllegalStateException} is thrown.
	 *
	 * @throws IllegalStateException
	 */
	public boolean awaitAndAssertRunning(final String waitReason) throws IllegalStateException {
		if (getState().isFailure()) {
			throw new IllegalStateException("Cannot wait for running (reason: " + waitReason + ") when in failure: " + this);
		} else if (getState().isUnknown()) {
			throw new IllegalStateException("Cannot wait for running (reason: " + waitReason + ") when in unknown: " + this);
		} else if (getState().isStarting() && Thread.currentThread().equals(startingThread)) {
			/*
			 * if we are in starting state and the current thread is the starting thread we mus return immediately,
			 * otherwise we wait for ourselves forever
			 */
			return true;
		}
		// INITIAL does not count as stable here, so a caller that arrives before start() waits
		// until the owner runs, stops or fails.
		waitForStableState(false);
		return assertStateReached(waitReason, RUNNING);
	}

	/**
	 * Waits until the owner has the state RUNNING. If the current state is STOPPING* or OFF an {@link
	 * IllegalStateException} is thrown and if the current state is FAILURE an {@link IllegalStateException} is thrown.
	 *
	 * @throws IllegalStateException
	 */
	public boolean awaitRunning(final String waitReason) throws IllegalStateException {
		return awaitAndAssertRunning(waitReason);
	}

	/**
	 * Waits until the owner has the state RUNNING. If the current state is STOPPING* or OFF an {@link
	 * IllegalStateException} is thrown and if the current state is FAILURE an {@link IllegalStateException} is thrown.
	 *
	 * @throws IllegalStateException
	 */
	public boolean awaitRunning() throws IllegalStateException {
		return awaitAndAssertRunning("?");
	}

	/**
	 * Waits until the owner has the state RUNNING. If the current state is STOPPING* or OFF an {@link
	 * IllegalStateException} is thrown and if the current state is FAILURE an {@link IllegalStateException} is thrown.
	 *
	 * @throws IllegalStateException
	 */
	public boolean expectRunningForced(final String waitReason) throws IllegalStateException {
		if (getState().isFailure()) {
			throw new IllegalStateException("Cannot wait for running (reason: " + waitReason + ") when in failure: " + this);
		}
		if (getState().isUnknown()) {
			throw new IllegalStateException("Cannot wait for running (reason: " + waitReason + ") when in unknown: " + this);
		}
		waitForStableState(false);
		return assertStateReached(waitReason, RUNNING);
	}

	/**
	 * Waits until the owner has the state RUNNING. If the current state is STOPPING* or OFF an {@link
	 * IllegalStateException} is thrown and if the current state is FAILURE an {@link IllegalStateException} is thrown.
	 *
	 * @throws IllegalStateException
	 */
	public boolean awaitRunningForced() throws IllegalStateException {
		return expectRunningForced("?");
	}

	/**
	 * Waits until the owner is no longer running (OFF, INITIAL or FAILURE).
	 *
	 * @throws IllegalStateException
	 */
	public boolean awaitNotRunning(final String waitReason) throws IllegalStateException {
		if (getState().isUnknown()) {
			throw new IllegalStateException("Cannot wait for not running (reason: " + waitReason + ") when in unknown: " + this);
		} else {
			// INITIAL counts as not running here, so an owner that was never started is already
			// "not running"; a RUNNING owner is waited for until it stops.
			waitForState(INITIAL, OFF, FAILURE);
			return assertStateReached(waitReason, OFF, INITIAL, FAILURE);
		}
	}

	/**
	 * Waits until the owner is in a final state which might be OFF, FAILURE, INITIAL.
	 */
	public boolean awaitNotRunning() {
		return awaitNotRunning("?");
	}

	/**
	 * Waits until the owner has the state OFF or FAILURE.
	 *
	 * @throws IllegalStateException
	 */
	public boolean waitForFinishedOrFailureState(final String waitReason) throws IllegalStateException {
		if (getState().isUnknown()) {
			throw new IllegalStateException(
					"Cannot wait for FINISHED or FAILURE state (reason: " + waitReason + ") when in unknown: " + this);
		} else {
			waitForState(OFF, FAILURE);
			return assertStateReached(waitReason, OFF, FAILURE);
		}
	}

	/**
	 * Waits until the owner has the state OFF or FAILURE.
	 *
	 * @throws IllegalStateException
	 */
	@Deprecated
	public boolean awaitFinished() throws IllegalStateException {
		return waitForFinishedOrFailureState("?");
	}

	public boolean waitForRunningState(final String waitReason) throws IllegalStateException {
		if (getState().isUnknown()) {
			throw new IllegalStateException("Cannot wait for running (reason: " + waitReason + ") when in unknown: " + this);
		} else {
			waitForState(RUNNING);
			return assertStateReached(waitReason, RUNNING);
		}
	}

	/**
	 * Waits until the owner has a stable state which might be OFF, RUNNING, FAILURE.
	 * <p>
	 * See: {@link #waitForStableState(boolean, WaSocRuntimeState)}.
	 *
	 * @param considerInitialAsStable whether INITIAL also counts as a stable state
	 */
	public void waitForStableState(final boolean considerInitialAsStable) {
		// Stable means no transition is in progress: STARTING and STOPPING are the states that are
		// waited through.
		if (considerInitialAsStable) {
			waitForState(INITIAL, OFF, RUNNING, FAILURE);
		} else {
			waitForState(OFF, RUNNING, FAILURE);
		}
	}

	/**
	 * Waits until the owner has a stable state (OFF, RUNNING, FAILURE and optionally INITIAL) or the specified
	 * state.
	 * <p>
	 * See: {@link #waitForState(WaSocRuntimeState...)}.
	 */
	public void waitForStableState(final boolean considerInitialAsStable, final WaSocRuntimeState andAccept) {
		if (considerInitialAsStable) {
			waitForState(INITIAL, OFF, RUNNING, FAILURE, andAccept);
		} else {
			waitForState(OFF, RUNNING, FAILURE, andAccept);
		}
	}

	protected boolean isWaitForever() {
		// Zero, negative or Long.MAX_VALUE mean no timeout. Excluding MAX_VALUE also keeps start +
		// waitExceptionTimeout from overflowing into a negative deadline.
		return (waitExceptionTimeout <= 0 || waitExceptionTimeout == Long.MAX_VALUE);
	}

	/**
	 * Always returns true or throws. A state outside desiredStates throws unless the current
	 * thread is interrupted, in which case it is only logged.
	 */
	protected boolean assertStateReached(final String waitReason, final WaSocRuntimeState... desiredStates) throws IllegalStateException {
		final WaSocRuntimeState actState = getState();
		if (!asList(desiredStates).contains(actState)) {
			// NOT OK! If we are waiting for a state which does not happen without an outside thread interruption, we might have to throw an exception!
			if (!Thread.currentThread().isInterrupted()) {
				// ...we did not received an outside cancel request or the waiting thread was during a non-interruption protected block interrupted by intention
				throw new IllegalStateException(
						"Waiting for state in " + asList(desiredStates) + " but reached stable state " + actState + " (wait reason: " + waitReason
								+ "): " + this);
			} else {
				// ...we received an outside cancel request -> log a warning but else ignore it
				log.warn("Waiting for state in " + asList(desiredStates) + " but reached state " + actState + " (wait reason: " + waitReason
						+ ") (Waiting Thread is interrupted): " + this);
			}
		}
		return true;
	}

	protected boolean waitForState(final WaSocRuntimeState... states) {
		if (log.isTraceEnabled()) {
			log.trace("Wait for state of {} in {} (current state: {}, starting thread: {}, current thread: {})", getOwnerString(), states,
					state.get(), startingThread, Thread.currentThread().getName());
		}
		// The awaited states are checked before FAILURE, so a caller that lists FAILURE gets true
		// on failure, and any other caller gets an IllegalStateException instead of waiting out
		// the timeout.
		Collection<WaSocRuntimeState> awaited = asList(states);
		// All waiting happens on stateMutex, the same monitor setState notifies, so a transition
		// cannot slip in between reading the state and calling wait().
		synchronized (stateMutex) {
			final long start = System.currentTimeMillis();
			long lastWarnTime = start;
			// Deadline stays 0 when waiting forever; it is only compared when isWaitForever() is
			// false.
			long deadline = 0;
			if (!isWaitForever()) {
				deadline = (start + waitExceptionTimeout);
			}
			int attempt = 0;
			while (true) {
				final long now = System.currentTimeMillis();
				attempt++;
				final WaSocRuntimeState actVal = getState();
				if (log.isTraceEnabled()) {
					final String startingThreadIsInterrupted = (
							startingThread != null ? ("" + startingThread.isInterrupted()) : "n/a");
					log.trace(
							"...waiting {} ms for state of {} in {} (attempt: #{}, current state: {}, starting thread: {} (isInterrupted: {}), "
									+ "current thread: {} (isInterrupted: {}))", (now - start), getOwnerString(), states,
							attempt, actVal, startingThread, startingThreadIsInterrupted, Thread.currentThread().getName(),
							Thread.currentThread().isInterrupted());
				}
				if (awaited.contains(actVal)) {
					if (log.isTraceEnabled()) {
						log.trace(
								"...waiting for state of {} in {} succeed after {} ms (current state: "
										+ "{}, starting thread: {}, current thread: {})", getOwnerString(), states, (now - start), actVal
								, startingThread, Thread.currentThread().getName());
					}
					return true;
				} else if (FAILURE.equals(actVal)) {
					throw new IllegalStateException(
							"Failure state reached while waiting for states " + awaited + " on " + getOwnerString() + " (reason="
									+ failuerReason + ")! Current state is: " + actVal + ". Thread: " + Thread.currentThread().getName());
				} else if (!isWaitForever() && now > deadline) {
					log.error("...waiting for states {} on {} took {} ms! Current state is {} (failurReason={}). Thread: {}", awaited,
							getOwnerString(), now - start, actVal, failuerReason, Thread.currentThread().getName());
					logCallStacks(awaited, actVal);
					throw new WaSocTimeoutException(
							"Timeout waiting for states " + awaited + " on " + getOwnerString() + "! Current state is: " + actVal + ". Thread: "
									+ Thread.currentThread().getName());
				} else if ((now - lastWarnTime) >= waitWarnTimeout) {
					log.warn("...waiting for states {} on {} took {} ms! Current state is {}. Thread: {}", awaited, getOwnerString(),
							now - start, actVal, Thread.currentThread().getName());
					logCallStacks(awaited, actVal);
					lastWarnTime = now;
				}
				try {
					// Polling backs off: three waits of 10 ms, seven of 100 ms, then
					// waitWarnTimeout per round. So after about 30 ms the step grows to 100 ms,
					// and after about 730 ms to the warn interval (10 s by default). notifyAll
					// from setState still wakes the waiter early.
					if (attempt <= 3) {
						stateMutex.wait(10);
					} else if (attempt <= 10) {
						stateMutex.wait(100);
					} else {
						stateMutex.wait(waitWarnTimeout);
					}
				} catch (final InterruptedException ex) {
					log.trace("{}.wait() was interrupted", state);
					Thread.currentThread().interrupt();
					return false;
				}
			}
		} // synchronized (stateMutex)
	} // method

	protected void logCallStacks(final Collection<WaSocRuntimeState> awaited, final WaSocRuntimeState actVal) {
		// Falls back to the previous executing thread when none is set, so the stack of the thread
		// that last worked for the owner is still logged.
		Thread myExecutingThread = getExecutingThread();
		if (myExecutingThread == null) {
			myExecutingThread = previousExecutingThread;
		}
		Thread myStartingThread = startingThread;
		log.warn("-------------------------------------------------------------------------------------------------------------");
		if (actVal.isStarting()) {
			log.info("...currently {} is STARTING, starting thread is: {}", getOwnerString(), startingThread);
		}
		if (log.isWarnEnabled()) {
			log.warn("...call stack waiting for states {} on {} (stack of current thread = {}): {}", awaited,
					getOwnerString(), Thread.currentThread().getName(), getCurrentThreadStackTraceString());
		}
		if (myExecutingThread == null || !log.isWarnEnabled()) {
			log.warn("...call stack of the thread we are waiting for is no longer available for {}", getOwnerString());
		} else {
			log.warn("...call stack of the thread we are waiting "
							+ "(Thread we waiting for: {} (isInterrupted: {}), State we waiting for: {}, Actual state: {}): {}", myExecutingThread,
					myExecutingThread.isInterrupted(), awaited, actVal, getThreadStackTraceString(myExecutingThread));
		}
		// The starting thread is skipped when it is the same as the executing thread, so that
		// stack is not logged twice.
		if (myStartingThread == null || nullSafeEquals(myStartingThread, myExecutingThread) || !log.isWarnEnabled()) {
			log.warn("...call stack of the starting thread is no longer available for {}", getOwnerString());
		} else {
			log.warn("...call stack of the starting thread "
							+ "(starting Thread: {} (isInterrupted: {}), State we waiting for: {}, Actual state: {}): {}", myStartingThread,
					myStartingThread.isInterrupted(), awaited, actVal, getThreadStackTraceString(myStartingThread));
		}
		log.warn(
				"--------------------------------------------------------------------------------------------------------------");
	}

	public String getOwnerString() {
		final StringBuilder b = new StringBuilder();
		// The format depends on which of the owner type and instance are known. The name alone is
		// used when both are null.
		if (ownerType != null && ownerInstance != null) {
			b.append(ownerType.getSimpleName()).append("(").append(ownerName).append("|")
					.append(ownerInstance.getClass().getSimpleName()).append(")");
		} else if (ownerType != null && ownerInstance == null) {
			b.append(ownerType.getSimpleName()).append("(").append(ownerName).append(")");
		} else if (ownerType == null && ownerInstance != null) {
			b.append(ownerInstance.getClass().getSimpleName()).append("(").append(ownerName).append(")");
		} else {
			b.append(ownerName);
		}
		return b.toString();
	}

	@Override
	public String toString() {
		return "state" + "(" + getOwnerString() + ")" + "=" + getState();
	}

	/**
	 * Read-only view. State queries and waits go to the delegate, and every changing method throws
	 * UnsupportedOperationException. Equality, hashCode and toString are those of the delegate.
	 */
	private static class AcxReadonlyRuntimeStateManager extends WaSocRuntimeStateManager {

		private final WaSocRuntimeStateManager delegate;

		public AcxReadonlyRuntimeStateManager(final WaSocRuntimeStateManager delegate) {
			super(delegate);
			this.delegate = delegate;
		}

		@Override
		public int hashCode() {
			return delegate.hashCode();
		}

		@Override
		public WaSocRuntimeStateManager setWaitTimeout(final long warnTimeout, final long exceptionTimeout) {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public WaSocRuntimeStateManager getReadonlyView() {
			return delegate.getReadonlyView();
		}

		@Override
		public WaSocRuntimeState getState() {
			return delegate.getState();
		}

		@Override
		public WaSocRuntimeStateManager starting() {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public void running() {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public void failure(final String reason) {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public void stopping() {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public void stopping(final boolean waitForStableState) {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public void off() {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public boolean isRunning() {
			return delegate.isRunning();
		}

		@Override
		public boolean isOff() {
			return delegate.isOff();
		}

		@Override
		public boolean isStarting() {
			return delegate.isStarting();
		}

		@Override
		public boolean isStopping() {
			return delegate.isStopping();
		}

		@Override
		public boolean isFailure() {
			return delegate.isFailure();
		}

		@Override
		public long getLastStartingTimestamp() {
			return delegate.getLastStartingTimestamp();
		}

		@Override
		public long getLastStartTimestamp() {
			return delegate.getLastStartTimestamp();
		}

		@Override
		public long getLastStoppingTimestamp() {
			return delegate.getLastStoppingTimestamp();
		}

		@Override
		public long getLastStopTimestamp() {
			return delegate.getLastStopTimestamp();
		}

		@Override
		public long getLastDuration() {
			return delegate.getLastDuration();
		}

		@Override
		public long getCompleteDuration() {
			return delegate.getCompleteDuration();
		}

		@Override
		public long getLastFailureTimestamp() {
			return delegate.getLastFailureTimestamp();
		}

		@Override
		public void assertRunningOrStarting() {
			delegate.assertRunningOrStarting();
		}

		@Override
		public synchronized void setExecutingThread(final Thread newWExecutingThread) {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public synchronized void resetExecutingThread() {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public synchronized Thread getExecutingThread() {
			return delegate.getExecutingThread();
		}

		@Override
		public void requestStop() {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public WaSocRuntimeStateManager unknown() {
			throw new UnsupportedOperationException("Not on read-only-view!");
		}

		@Override
		public boolean isInitial() {
			return delegate.isInitial();
		}

		@Override
		public boolean isUnknown() {
			return delegate.isUnknown();
		}

		@Override
		public String getFailuerReason() {
			return delegate.getFailuerReason();
		}

		@Override
		public boolean awaitAndAssertRunning(final String waitReason) throws IllegalStateException {
			return delegate.awaitAndAssertRunning(waitReason);
		}

		@Override
		public boolean awaitRunning(final String waitReason) throws IllegalStateException {
			return delegate.awaitRunning(waitReason);
		}

		@Override
		public boolean awaitRunning() throws IllegalStateException {
			return delegate.awaitRunning();
		}

		@Override
		public boolean expectRunningForced(final String waitReason) throws IllegalStateException {
			return delegate.expectRunningForced(waitReason);
		}

		@Override
		public boolean awaitRunningForced() throws IllegalStateException {
			return delegate.awaitRunningForced();
		}

		@Override
		public boolean awaitNotRunning(final String waitReason) throws IllegalStateException {
			return delegate.awaitNotRunning(waitReason);
		}

		@Override
		public boolean awaitNotRunning() {
			return delegate.awaitNotRunning();
		}

		@Override
		public boolean waitForFinishedOrFailureState(final String waitReason) throws IllegalStateException {
			return delegate.waitForFinishedOrFailureState(waitReason);
		}

		@Override
		@Deprecated
		public boolean awaitFinished() throws IllegalStateException {
			return delegate.awaitFinished();
		}

		@Override
		public boolean waitForRunningState(final String waitReason) throws IllegalStateException {
			return delegate.waitForRunningState(waitReason);
		}

		@Override
		public void waitForStableState(final boolean considerInitialAsStable) {
			delegate.waitForStableState(considerInitialAsStable);
		}

		@Override
		public void waitForStableState(final boolean considerInitialAsStable, final WaSocRuntimeState andAccept) {
			delegate.waitForStableState(considerInitialAsStable, andAccept);
		}

		@Override
		public String getOwnerString() {
			return delegate.getOwnerString();
		}

		@Override
		public boolean equals(final Object obj) {
			return delegate.equals(obj);
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

	} // class

}
