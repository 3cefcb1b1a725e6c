/*
 * Builds and initialises a Jason agent, parses bounds on X and Y, and asks the factory's solver
 * whether they are satisfiable. Failures print a stack trace, and the boolean result is discarded.
 */
package edu.evlatra.csp;

import jason.asSemantics.Agent;
import jason.asSyntax.ASSyntax;
import jason.asSyntax.LogicalFormula;
import jason.asSyntax.parser.ParseException;

public class JasonCSP {
	public static void main(String[] args) throws ParseException {
		Agent ag = new Agent();
    	ag.initAg();
    	
    	
    	LogicalFormula formula = ASSyntax.parseFormula("100 <= X & X <= 500 & 5<= Y & Y <= 45");
    	
    	ConstraintSolver solver = ConstraintSolver.createConstraintSolver();
    	
    	try {
			solver.satisfiable(formula, null);
		} catch (ConstraintSolverException e) {
			e.printStackTrace();
		}

	}

}
