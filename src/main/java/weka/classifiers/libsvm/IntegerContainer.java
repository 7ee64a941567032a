/*
 * Wraps one mutable int, so code sharing the object can read and replace the value.
 */
package weka.classifiers.libsvm;

import java.io.Serializable;

public class IntegerContainer implements Serializable {
	
	private int val;
	
	public IntegerContainer(int value) {
		this.val = value;
	}

	public int getValue() {
		return val;
	}

	public void setValue(int val) {
		this.val = val;
	}
}
