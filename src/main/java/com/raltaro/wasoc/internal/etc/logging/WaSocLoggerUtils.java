package com.raltaro.wasoc.internal.etc.logging;

import org.slf4j.Logger;

/**
 * Helfer fuer WA-Logger<BR>
 * 
 */
public class WaSocLoggerUtils {

	/** MDC-Schluessel fuer das Logging-Thema */
	public static final String WASOC_MDC_LOGGING_THEME = "LOGGING_THEME";
	/** Beim neue-zeile-Erzeugen "betriebssystem-angemessen" nutzen. */
	public static final String LINE_SEPERATOR = System.getProperty("line.separator");
	
	/**
	 * Log-Level mit Situation-abhaengen Logger-Implementierung TRACE, DEBUG, INFO, WARN, ERROR...
	 */
	public static enum LogLevel {
		TRACE, DEBUG, INFO, WARN, ERROR;
	}
	
	
	/**
	 * Liefert den aktuellen Call-Stack
	 * @return der Call-Stack als "\nCaller3()\nCaller2()\nCaller1()".
	 */
	public static String getStackTraceString() {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		
		StringBuilder builder = new StringBuilder(LINE_SEPERATOR);
		int size = elements.length;
		// k runs from size down to 1, so the index size - k goes from 0 upward; output is in stack
		// order, innermost frame first.
		for(int k=size; k>0; k--) {
			// Zeilen oberhalb der tieferen Methode skippen (so am ehesten "aufgeraeumt"...)
			if (k <= size - 3) {
				builder.append("    " + elements[size - k].toString());
				builder.append(LINE_SEPERATOR);
			}
		}
		return builder.toString();
	}
	
	/**
	 * Prueft, ob <code>level</code> gueltig und <code>log</code> enabled ist .
	 * @param log per Situation passende Logging-Implemetierung
	 * @param level gewuenschte Loglevel, dass auf <code>enabled</code> geprueft werden soll 
	 * @return <code>true</code> wenn die Prüfung enabled liefert, sonst <code>false</code> 
	 */
	public static boolean isLevelEnabled(Logger log, LogLevel level) {

		// Returns true only when the requested level is enabled; a null level gives false.
		return (log.isTraceEnabled() && level == LogLevel.TRACE)
			|| (log.isDebugEnabled() && level == LogLevel.DEBUG)
			|| (log.isInfoEnabled()  && level == LogLevel.INFO)
			|| (log.isWarnEnabled()  && level == LogLevel.WARN)
			|| (log.isErrorEnabled() && level == LogLevel.ERROR);
	}
	
	public static void log(Logger log, LogLevel level, String format, Object... argArray) {
		
		// A null level throws NullPointerException from the switch.
		switch(level) {
			case TRACE:
				log.trace(format, argArray);
				break;
			case DEBUG:
				log.debug(format, argArray);
				break;
			case INFO:
				log.info(format, argArray);
				break;
			case WARN:
				log.warn(format, argArray);
				break;
			case ERROR:
				log.error(format, argArray);
				break;
		}
	}
	
	/**
	 * Beendet die Zeitmessung ueber die uebergebene <code>startZeit</code>
	 * in NANO-Einheit im Ergebnis lt. <code>System.nanoTime()</code> 
	 * @param t0 Start-Zeitpunkt
	 * @return die gestoppte Zeit2 in MS und auf 1 Nachkommestelle KAUFMAENNISCH GERUNDET 
	 */
	public static double stopNanos(long t0) {
		
		// For example, 1,234,567 ns gives 1.234567 ms, which is rounded half up to 1.2.
		double tMs = (System.nanoTime() - t0) / 1000000.0d;
		return Math.round(tMs * 10d) / 10d;
	}
}
