/*
 * Captures java.util.logging records on the root logger while sending two bottom alarms and one
 * business alarm. It then checks the record count, the JUL level each alarm level maps to, and the
 * exact business message format.
 */
package tallara.bottom.alarm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

/** Alarms reach Play's logger (java.util.logging while Play's log4j is not set up). */
public class GGAlarmChannelTest {

	@Test
	public void alarmsReachTheLogAtTheirLevel() {
		final List<LogRecord> records = new ArrayList<LogRecord>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				records.add(record);
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger root = Logger.getLogger("");
		// The handler is removed in finally, so it never collects records from other tests.
		root.addHandler(handler);
		try {
			GGAlarmChannel.sendBottomAlarm(GGAlarmChannel.AlarmLevel.FATAL, "db down");
			GGAlarmChannel.sendBottomAlarm(GGAlarmChannel.AlarmLevel.WARN, "slow");
			GGAlarmChannel.sendBusinessAlarm("order stuck", "app1", "12345678");
		} finally {
			root.removeHandler(handler);
		}
		assertEquals(3, records.size());
		// FATAL must arrive as SEVERE and WARN as WARNING.
		assertEquals(Level.SEVERE, records.get(0).getLevel());
		assertTrue(records.get(0).getMessage().contains("db down"));
		assertEquals(Level.WARNING, records.get(1).getLevel());
		assertEquals("[ALARM BUSINESS] appKey=app1 businessCode=12345678 order stuck", records.get(2).getMessage());
	}
}
