package tallara.bottom.alarm;

import tallara.bottom.log.GGLogger;

/**
 * Alarms are written to the log through GGLogger: FATAL as error, WARN as warn, INFO as info.
 */
public class GGAlarmChannel {
	public enum AlarmLevel {FATAL, WARN, INFO}

	/**
	 * send alarm for the framework
	 *
	 * @param level
	 * @param alarmContent
	 */
	public static void sendBottomAlarm(AlarmLevel level, String alarmContent) {
		if (level == AlarmLevel.FATAL) {
			GGLogger.error("[ALARM %s] %s", level, alarmContent);
		} else if (level == AlarmLevel.WARN) {
			GGLogger.warn("[ALARM %s] %s", level, alarmContent);
		} else {
			GGLogger.info("[ALARM %s] %s", level, alarmContent);
		}
	}

	/**
	 * send alarm for system
	 *
	 * @param alarmContent
	 * @param appKey
	 * @param businessCode
	 */
	public static void sendSystemAlarm(String alarmContent, String appKey, String businessCode) {
		GGLogger.error("[ALARM SYSTEM] appKey=%s businessCode=%s %s", appKey, businessCode, alarmContent);
	}

	/**
	 * send alarm for business
	 *
	 * @param alarmContent
	 * @param appKey
	 * @param businessCode
	 */
	public static void sendBusinessAlarm(String alarmContent, String appKey, String businessCode) {
		GGLogger.error("[ALARM BUSINESS] appKey=%s businessCode=%s %s", appKey, businessCode, alarmContent);
	}
}
