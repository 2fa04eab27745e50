/*
 * Carries one facet's name, total count and a map of per-key counts. The package-private setters
 * let only this package fill the name and statistics, and setStatistics returns the instance for
 * chaining.
 */
package tallara.bottom.search2;

import com.google.common.base.Objects;

import java.util.Map;

public class FacetResult {

	private String name;
	private long count;
	private Map<String, Integer> statistics;

	public FacetResult(long count) {
		this.count = count;
	}

	public FacetResult(String name, long count) {
		this.name = name;
		this.count = count;
	}

	void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getCount() {
		return count;
	}

	public Map<String, Integer> getStatistics() {
		return statistics;
	}

	FacetResult setStatistics(Map<String, Integer> classCount) {
		this.statistics = classCount;
		return this;
	}

	/**
	 * Prints count under the label totalCount and leaves the name out.
	 */
	@Override
	public String toString() {
		return Objects.toStringHelper(this.getClass())
				.add("totalCount", count)
				.add("statistics", statistics).toString();
	}
}
