/*
 * Runs JasonConstraintSolver on formulas parsed by ASSyntax. A formula that binds X gives X = 3
 * from the first, best and all-solutions searches, and exactly one solution from the iterator. A
 * ground true formula gives an empty unifier, while a false one gives null and an empty iterator.
 */
package edu.evlatra.csp.jason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;
import jason.asSyntax.LogicalFormula;

import java.util.Iterator;

import org.junit.Test;

public class JasonConstraintSolverTest {

    private final JasonConstraintSolver constraintSolver = new JasonConstraintSolver();

    @Test
    public void testSolvesWhatJasonBinds() throws Exception {
        LogicalFormula formula = ASSyntax.parseFormula("X = 3 & X > 2");
        assertTrue(constraintSolver.satisfiable(formula, null));
        assertEquals("3", constraintSolver.findFirstSolution(formula).get("X").toString());
        assertEquals("3", constraintSolver.findBestSolution(formula).get("X").toString());
        Iterator<Unifier> solutions = constraintSolver.findAllSolutions(formula);
        assertEquals("3", solutions.next().get("X").toString());
        assertFalse(solutions.hasNext());

        formula = ASSyntax.parseFormula("1 < 2");
        assertTrue(constraintSolver.satisfiable(formula, null));
        // Nothing is bound, so the solution is an empty unifier, not null.
        assertEquals(0, constraintSolver.findFirstSolution(formula).size());
    }

    @Test
    public void testUnsatisfiable() throws Exception {
        LogicalFormula formula = ASSyntax.parseFormula("1 > 2");
        assertFalse(constraintSolver.satisfiable(formula, null));
        // Here null, unlike the empty unifier above, marks that no solution exists.
        assertNull(constraintSolver.findFirstSolution(formula));
        assertNull(constraintSolver.findBestSolution(formula));
        assertFalse(constraintSolver.findAllSolutions(formula).hasNext());
    }
}
