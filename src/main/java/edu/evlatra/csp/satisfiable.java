/*
 * Jason internal action that takes one argument, a problem formula, and succeeds when it is
 * satisfiable. A string term's content is used as the formula, and any other term is used by its
 * printed form. Each call gets a fresh solver from the factory, so no variable map carries over
 * between calls.
 */
package edu.evlatra.csp;

import jason.asSemantics.DefaultInternalAction;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;
import jason.asSyntax.LogicalFormula;
import jason.asSyntax.StringTerm;
import jason.asSyntax.Term;

public class satisfiable extends DefaultInternalAction {
	@Override
    public Object execute(TransitionSystem ts, Unifier un, Term[] args) throws Exception {
    	
    	String problem  = null;
    	if(args[0].isString())
    		problem = ((StringTerm)args[0]).getString();
    	else
    		problem = args[0].toString();
    	
    	ConstraintSolver solver = ConstraintSolver.createConstraintSolver();
    	
    	LogicalFormula formula = ASSyntax.parseFormula(problem);
    	return solver.satisfiable(formula, null);
    }

	@Override
    public boolean canBeUsedInContext() {
		// Delegates unchanged to the default rule of `DefaultInternalAction`.
		return super.canBeUsedInContext();
	}

	@Override
	public int getMaxArgs() {
		// Together with `getMinArgs`, fixes the action to exactly one argument.
		return 1;
	}
	@Override
	public int getMinArgs() {
		return 1;
	}

}
