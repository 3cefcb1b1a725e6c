/*
 * Checked exception used by the solvers to report parse, conversion and solving failures.
 */
package edu.evlatra.csp;

public class ConstraintSolverException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConstraintSolverException(Exception e) {
		super(e);
	}

	public ConstraintSolverException(String msg) {
		super(msg);
	}

	public ConstraintSolverException(String msg, Exception e) {
	    super(msg, e);
	}
}
