/*
 * Stand-in for Cream's Solver: Cream is served by no package registry. One search is started,
 * advanced one solution at each waitNext, and ended by stop; findFirst and findBest run such a
 * search up to its first solution.
 */
package jp.ac.kobe_u.cs.cream;

public abstract class Solver {
	public abstract void start();

	/** Waits for the next solution: false once the search is exhausted or stopped. */
	public abstract boolean waitNext();

	/** The solution that the last successful waitNext waited for. */
	public abstract Solution getSolution();

	public abstract void stop();

	/** The first solution, or null when there is none. */
	public Solution findFirst() {
		start();
		Solution solution = waitNext() ? getSolution() : null;
		stop();
		return solution;
	}

	/** No objective can be set on this stand-in, so every solution is a best one: the first is returned. */
	public Solution findBest() {
		return findFirst();
	}
}
