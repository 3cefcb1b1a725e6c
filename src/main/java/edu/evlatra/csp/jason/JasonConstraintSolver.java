package edu.evlatra.csp.jason;

import edu.evlatra.csp.ConstraintSolver;
import edu.evlatra.csp.ConstraintSolverException;

import jason.asSemantics.Agent;
import jason.asSemantics.Unifier;
import jason.asSyntax.LogicalFormula;

import java.util.Iterator;

public class JasonConstraintSolver extends ConstraintSolver {

    /**
     * Every answer of Jason's own evaluation, from an empty unifier and without an agent.
     */
    @Override
    public Iterator<Unifier> findAllSolutions(LogicalFormula formula) throws ConstraintSolverException {
        return formula.logicalConsequence(null, new Unifier());
    }

    /**
     * No objective is set, so the first answer is a best one.
     */
    @Override
    public Unifier findBestSolution(LogicalFormula formula) throws ConstraintSolverException {
        return findFirstSolution(formula);
    }


    @Override
    public Unifier findFirstSolution(final LogicalFormula formula) throws ConstraintSolverException {
        final Iterator<Unifier> solutions = findAllSolutions(formula);
        return solutions.hasNext() ? solutions.next() : null;
    }

    @Override
    public boolean satisfiable(final LogicalFormula formula, Agent ag) throws ConstraintSolverException {
        // Starting from an empty unifier means only bindings found during evaluation count; the
        // formula is satisfiable when Jason yields at least one solution.
        final Unifier un = new Unifier();
        return formula.logicalConsequence(ag, un).hasNext();
    }
}
