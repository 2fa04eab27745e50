/*
 * Carries the modified and matched counts of a write; getN is another name for the modified count,
 * and getA for the matched count.
 */
package tallara.bottom.store.mongodb;

/**
 * 操作结果。<br/>
 * 使用时请优先使用getA属性或者getModifiedCount
 */
public class WriteResult {
	private long modifiedCount = 0L;
	private long matchedCount = 0L;

	/**
	 * Used when only one count is known; both counts take that value.
	 */
	WriteResult(long modifiedCount) {
		this.modifiedCount = modifiedCount;
		this.matchedCount = modifiedCount;
	}

	WriteResult(long modifiedCount, long matchedCount) {
		this.modifiedCount = modifiedCount;
		this.matchedCount = matchedCount;
	}

	public long getN() {
		return modifiedCount;
	}

	public long getA() {
		return matchedCount;
	}

	public long getModifiedCount() {
		return modifiedCount;
	}

	public long getMatchedCount() {
		return matchedCount;
	}
}
