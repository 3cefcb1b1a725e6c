package edu.evlatra.csp.jason;

import edu.evlatra.csp.ConstraintSolver;
import edu.evlatra.csp.ConstraintSolverException;

import jason.asSemantics.Agent;
import jason.asSemantics.Unifier;
import jason.asSyntax.LogicalFormula;

import java.util.Iterator;

public class JasonConstraintSolver extends ConstraintSolver {

    @Override
    public Iterator<Unifier> findAllSolutions(LogicalFormula formula) throws ConstraintSolverException {
        throw new ConstraintSolverException("Not Implemented");
    }

    @Override
    public Unifier findBestSolution(LogicalFormula formula) throws ConstraintSolverException {
        throw new ConstraintSolverException("Not Implemented");
    }


    @Override
    public Unifier findFirstSolution(final LogicalFormula formula) throws ConstraintSolverException {
        return null;
    }

    @Override
    public boolean satisfiable(final LogicalFormula formula, Agent ag) throws ConstraintSolverException {
        // Starting from an empty unifier means only bindings found during evaluation count; the
        // formula is satisfiable when Jason yields at least one solution.
        final Unifier un = new Unifier();
        return formula.logicalConsequence(ag, un).hasNext();
    }
}
