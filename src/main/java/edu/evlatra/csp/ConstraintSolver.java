/*
 * Builds constraint solvers from Jason logical formulas and defines what every solver offers: a
 * first solution, a best solution, all solutions as unifiers, and a satisfiability check. The
 * static factory reads the shared `currentSolver` setting and picks a backend. For Cream or JaCoP,
 * it first checks that the library is on the classpath. Whenever a backend cannot be made or the
 * setting is unknown, it falls back to the Jason solver, so callers always receive a usable
 * solver.
 */
package edu.evlatra.csp;

import edu.evlatra.csp.cream.CreamConstraintSolver;
import edu.evlatra.csp.jacop.JacopConstraintSolver;
import edu.evlatra.csp.jason.JasonConstraintSolver;

import jason.asSemantics.Agent;
import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;
import jason.asSyntax.LogicalFormula;

import java.util.Iterator;
import java.util.logging.Logger;

public abstract class ConstraintSolver {
	private static final Logger logger = Logger.getLogger(ConstraintSolver.class.getName());
	
	public static final int JASON_SOLVER = 0;
	public static final int CREAM_SOLVER = 1;
	public static final int JACOP_SOLVER = 2;
	/**
	 * Mutable and shared by every caller; the factory reads it while holding the class lock, and
	 * it decides the backend for all later calls.
	 */
	public static int currentSolver = CREAM_SOLVER;
	
	public synchronized static ConstraintSolver createConstraintSolver() {
		ConstraintSolver solver = null;
		switch (currentSolver) {
		case JASON_SOLVER:
			solver = new JasonConstraintSolver();
			break;
			
		case CREAM_SOLVER:
			Object creamObj;
			try {
				// Loading a library class is used only as a presence check; if it is absent,
				// `ClassNotFoundException` leaves `solver` null and the fallback below applies.
				creamObj = ConstraintSolver.class.getClassLoader().loadClass("jp.ac.kobe_u.cs.cream.Network");
				if (creamObj != null) {
					solver = new CreamConstraintSolver();
				}
			} catch (ClassNotFoundException e) {
				logger.warning("Could not instantiate Cream Solver");
			}
			break;
		case JACOP_SOLVER:
			Object jacopObj;
			try {
				jacopObj = ConstraintSolver.class.getClassLoader().loadClass("org.jacop.core.Store");
				if (jacopObj != null) {
					solver = new JacopConstraintSolver();
				}
			} catch (ClassNotFoundException e) {
				logger.warning("Could not instantiate JaCoP Solver");
			}
			break;
		default:
			solver = new JasonConstraintSolver();
			break;
		}
		// For example, with `currentSolver` set to `JACOP_SOLVER` and no JaCoP on the classpath,
		// two warnings are logged and a `JasonConstraintSolver` is returned.
		if (solver == null) {
			logger.warning("Error creating the solver");
			solver = new JasonConstraintSolver();
		}
		return solver;
	}
	
	protected ConstraintSolver() {
	}
	/**
	 * Any failure, whether parsing or a `ConstraintSolverException` from the solver itself, comes
	 * out wrapped in a new `ConstraintSolverException`.
	 */
	public Unifier findFirstSolution(String formula) throws ConstraintSolverException {
		Unifier unifier = null;
		try {
			unifier = findFirstSolution(ASSyntax.parseFormula(formula));
		} catch (Exception e) {
			throw new ConstraintSolverException(e);
		}
		return unifier;
	}
	public abstract Unifier findFirstSolution(LogicalFormula formula) throws ConstraintSolverException;
	
	public abstract Unifier findBestSolution(LogicalFormula formula) throws ConstraintSolverException;
	
	public abstract Iterator<Unifier> findAllSolutions(LogicalFormula formula) throws ConstraintSolverException;

	public abstract boolean satisfiable(LogicalFormula formula, Agent ag) throws ConstraintSolverException;
}
