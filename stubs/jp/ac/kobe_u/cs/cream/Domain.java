/*
 * Stand-in for Cream's Domain: Cream is served by no package registry. It holds the one value that
 * a solution gives a variable and prints as that integer.
 */
package jp.ac.kobe_u.cs.cream;

public class Domain {
	private final int value;

	Domain(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
