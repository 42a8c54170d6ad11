/*
 * Loads three process-wide flags lazily from system properties; each is true only when its
 * property equals exactly true. Every getter and setTesting first runs init if the flags are not
 * yet loaded.
 */
package com.obnoto.restapiagent;

public class Development {
	
	
	final public static  String isDevelopmentString = "isdevelopment";
	final public static  String isTestingString = "isdtesting";
	final public static  String isDebugString = "isdebug";
		
	
	
	private volatile static Boolean development;
	private volatile static Boolean testing;
	private volatile static Boolean debug;
	private volatile static boolean set;
	
	/**
	 * Reads the flags from system properties once.
	 */
	static private synchronized void init() {
		// Rechecked under the lock because the getters test set without locking; set is written
		// last, so a reader that sees it true sees all three flags.
		if (!set) {
			if (System.getProperty(Development.isDevelopmentString, "false").equals("true")) {
				development = true;
			} else {
				development = false;
			}
			if (System.getProperty(Development.isTestingString, "false").equals("true")) {
				testing = true;
			} else {
				testing = false;
			}
			if (System.getProperty(Development.isDebugString, "false").equals("true")) {
				debug = true;
			} else {
				debug = false;
			}
			set = true;
		}
	}
	
	static public boolean isDevelopment() {
		if(!set) {
			init();
		}
		return development;
	}
	
	static public boolean isTesting() {
		if(!set) {
			init();
		}
		return testing;
	}
	static public boolean isDebug() {
		if(!set) {
			init();
		}
		return debug;
	}
	
	/**
	 * init runs first so that its one-time load cannot later overwrite this value.
	 */
	static public void setTesting(boolean flag) {
		if(!set) {
			init();
		}
		testing = flag;
	}
}
