package tallara.bottom.alarm;

/**
 * Every send method here has an empty body, so no alarm is delivered whatever level or content is
 * passed.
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

	}

	/**
	 * send alarm for system
	 *
	 * @param alarmContent
	 * @param appKey
	 * @param businessCode
	 */
	public static void sendSystemAlarm(String alarmContent, String appKey, String businessCode) {

	}

	/**
	 * send alarm for business
	 *
	 * @param alarmContent
	 * @param appKey
	 * @param businessCode
	 */
	public static void sendBusinessAlarm(String alarmContent, String appKey, String businessCode) {

	}
}
