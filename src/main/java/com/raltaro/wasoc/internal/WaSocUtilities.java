package com.raltaro.wasoc.internal;

import java.nio.channels.ClosedByInterruptException;
import java.util.Objects;

/**
 * Allgemeine Helfer: Zeit- und Stacktrace-Texte, Behandlung von Unterbrechungen und Exceptions.
 */
public class WaSocUtilities {

	public static String getTimeAsString(long timestampMs) {
		return WaSocDateTimeUtilities.getTimeAsString(timestampMs);
	}

	public static boolean nullSafeEquals(Object o1, Object o2) {
		return Objects.equals(o1, o2);
	}

	public static String getCurrentThreadStackTraceString() {
		return getThreadStackTraceString(Thread.currentThread());
	}

	public static String getThreadStackTraceString(Thread thread) {
		return getStringFromStacktrace(thread.getStackTrace());
	}

	/**
	 * @return one line "\tat element" per stack trace element, innermost first
	 */
	public static String getStringFromStacktrace(StackTraceElement[] stackTrace) {
		final StringBuilder b = new StringBuilder();
		for (StackTraceElement element : stackTrace) {
			b.append(System.lineSeparator()).append("\tat ").append(element);
		}
		return b.toString();
	}

	/**
	 * Returns true if the throwable is an interruption (InterruptedException or
	 * ClosedByInterruptException); the interrupt flag of the current thread is then set again.
	 */
	public static boolean handleInterruptedException(Throwable t) {
		if (t instanceof InterruptedException || t instanceof ClosedByInterruptException) {
			// This restores the flag that catching InterruptedException clears, so callers further
			// up still see the interruption.
			Thread.currentThread().interrupt();
			return true;
		}
		return false;
	}

	/**
	 * Throws the throwable as it is, if it is an instance of the given type; does nothing otherwise
	 * (also for null).
	 */
	public static <T extends Throwable> void throwIfInstance(Throwable t, Class<T> type) throws T {
		if (type.isInstance(t)) {
			throw type.cast(t);
		}
	}

	/**
	 * Rethrows the throwable itself, unwrapped, even a checked exception from a method that declares
	 * none.
	 */
	public static void throwAsUnchecked(Throwable t) {
		// The RuntimeException type argument lets the compiler accept the throw without a throws
		// clause. The cast is erased at run time, so t leaves as it is, and a null t ends in a
		// NullPointerException.
		WaSocUtilities.<RuntimeException> throwUnchecked(t);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * @return the nanos as ms with one decimal, e.g. 1234567 gives "1.2"
	 */
	public static String millisStringForNanos(long nanos) {
		// 100_000 ns is a tenth of a millisecond: 1234567 / 100000 = 12.35, rounded to 12, divided
		// by 10 gives 1.2.
		return String.valueOf(Math.round(nanos / 100_000d) / 10d);
	}

	/**
	 * Sleeps without a checked exception; an interruption ends the sleep and sets the interrupt
	 * flag again.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The method returns normally even when the sleep was cut short; only the flag tells
			// the caller.
			Thread.currentThread().interrupt();
		}
	}
}
