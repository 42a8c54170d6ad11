package com.obnoto.restapiagent;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.LoggerFactory;

/**
 * For filtering the log entries. In devel mode all logs greater than info are
 * shown. In production mode lower levels are filtered based on names of loggers
 * (class names with full packages).
 * 
 */
public class LogFilterInfoInDevelWarinInProduction extends Filter<ILoggingEvent> {

	private final Set<String> filters = new HashSet<>();
	private boolean letAllGo=false;
	/**
	 * In development and testing logs all logs as level info and higher is
	 * logged.
	 * 
	 * In production only logs with level warn and higher are used (unless
	 * filtered) info and debug logs are used only for development.
	 */
	@Override
	public FilterReply decide(ILoggingEvent event) {
		if(letAllGo) {
			return FilterReply.NEUTRAL;
		}
		if (Development.isDebug() || Development.isDevelopment() || Development.isTesting() ) {
			if (event != null && event.getLevel() != null && event.getLevel().isGreaterOrEqual(Level.INFO)) {
				return FilterReply.ACCEPT;
			} else {
				return FilterReply.DENY;
			}

		} else {
			if (event != null && event.getLevel() != null && event.getLevel().isGreaterOrEqual(Level.WARN)) {
				if(isLogRefused(event)) {
					return FilterReply.DENY;
				}
				return FilterReply.NEUTRAL;
			} else {
				if (passesFilter(event.getLoggerName())) {
					return FilterReply.ACCEPT;
				} else {
					return FilterReply.DENY;
				}
			}
		}
	}

	public void setLoggerNameFilterLetGoAll(String loggerNameFilter) {
		filters.clear();
		if(loggerNameFilter != null) {
			StringTokenizer tok = new StringTokenizer(loggerNameFilter," ,;");
			while(tok.hasMoreElements()) {
				filters.add(tok.nextToken());
			}
		}
	}
	
	public void setLetGoAllIfSet(String systemPropertyName) {
		if(System.getProperty(systemPropertyName)!=null) {
			letAllGo=true;
			LoggerFactory.getLogger(getClass()).info(getClass().getName() + " instance disabled by " + systemPropertyName + " system property");
		}

	}

	/**
	 * When logger name matches the 'filters' the logs will be shown regardless anything else.
	 * @param loggerName
	 * @return
	 */
	private boolean passesFilter(String loggerName) {
		return filters.contains(loggerName);
	}
	
	/**
	 * Decides whether a warn-or-higher event should be dropped; currently never refuses.
	 * @param event
	 * @return
	 */
	private static boolean isLogRefused(ILoggingEvent event) {
		if(event == null ||  event.getLevel() == null){
			return false;
		}
				
		String text = event.getMessage();
		if(text == null ) {
			return false;
		}

		return false;
	}

}
