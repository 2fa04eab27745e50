package tallara.bottom.store.mongodb;

import java.util.Date;

import org.bson.BsonTimestamp;

/**
 * MongoDB存放时的系统时间戳
 */
public class Timestamp {
	private BsonTimestamp tm;

	public Timestamp(BsonTimestamp tm) {
		this.tm = tm;
	}

	/**
	 * 系统参数传入的当前秒时间戳
	 * 
	 * @return 秒时间戳
	 */
	public int getTime() {
		return tm.getTime();
	}

	/**
	 * 系统参数传入的当前时间
	 * 
	 * @return 时间
	 */
	public Date getDate() {
		// The multiply is done in long so that large second counts do not overflow int.
		return new Date(tm.getTime() * 1000L);
	}

	/**
	 * Increasing order value that keeps the timestamp unique within the same
	 * second.
	 * 
	 * @return
	 */
	public int getInc() {
		return tm.getInc();
	}

	/**
	 * 转换为整数
	 * 
	 * @return 秒数乘以1000000再加上序号
	 */
	static long transfer(BsonTimestamp tm) {
		// This packs seconds and inc as seconds * 1000000 + inc. For example, time 10 and inc 5
		// give 10000005. It round-trips only while inc stays below 1000000.
		return tm.getTime() * 1000000L + tm.getInc();
	}

	/**
	 * 整数转换BsonTimestamp
	 * 
	 * @param tm
	 * @return
	 */
	static BsonTimestamp transfer(long tm) {
		// This reverses transfer: 10000005 gives 10 seconds and inc 5.
		int seconds = (int) (tm / 1000000L);
		int inc = (int) (tm - seconds * 1000000L);
		return new BsonTimestamp(seconds, inc);
	}

	@Override
	public String toString() {
		return String.valueOf(getTime() * 1000000L + getInc());
	}
}
