/*
 * Forwards info, warn and error calls, with or without a Throwable, straight to Play's Logger with
 * message and args unchanged. Formatting, such as the %s placeholders other callers use, follows
 * Play.
 */
package tallara.bottom.log;

import play.Logger;

/**
 * GG Framework 日志工具，交给 Play 的 Logger 输出
 */
public class GGLogger {

	public static void info(String message, Object... args) {
		Logger.info(message, args);
	}

	public static void info(Throwable e, String message, Object... args) {
		Logger.info(e, message, args);
	}

	public static void warn(String message, Object... args) {
		Logger.warn(message, args);
	}

	public static void warn(Throwable e, String message, Object... args) {
		Logger.warn(e, message, args);
	}

	public static void error(String message, Object... args) {
		Logger.error(message, args);
	}

	public static void error(Throwable e, String message, Object... args) {
		Logger.error(e, message, args);
	}
}
