/*
 * Carries a single part number through a plain getter and setter.
 */
package cn.selvalio.ufile.body;

public class PartBody {

	private int PartNumber;

	public int getPartNumber() {
		return PartNumber;
	}

	public void setPartNumber(int partNumber) {
		PartNumber = partNumber;
	}

}
