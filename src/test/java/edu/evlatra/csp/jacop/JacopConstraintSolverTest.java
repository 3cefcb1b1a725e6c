/*
 * Tests a solver that turns Jason logical formulas into integer constraints, checking its first,
 * best and all-solution searches and its satisfiability check. Each test parses a formula string
 * with ASSyntax, hands it to the solver, and where a unifier comes back, evaluates the formula
 * again under that unifier with a freshly initialised agent to confirm the bindings really satisfy
 * it. setUp runs before every test, so no solver or agent state carries between tests. The
 * all-solutions test lists X bindings through a helper from the Cream solver's test class, so both
 * solvers are checked with the same listing.
 */
package edu.evlatra.csp.jacop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.evlatra.csp.cream.CreamConstraintSolverTest;

import jason.asSemantics.Agent;
import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;
import jason.asSyntax.LogicalFormula;

import java.util.Arrays;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;

public class JacopConstraintSolverTest {

    private JacopConstraintSolver constraintSolver;
    /**
     * The Nice and Free pairs state the same bounds with the variable on opposite sides of each
     * comparison, so the solver must accept a constant on either side.
     */
    private static final String validFormula1Nice     = "X >= 100 & X <= 500 & Y >= 5 & Y <= 45";
    private static final String validFormula1Free     = "100 <= X & X <= 500 & 5<= Y & Y <= 45";

    private static final String validFormula2Nice     = "(X>1) & (X<3) & (Y>5) & (Y<7)";
    private static final String validFormula2Free     = "(1<X) & (X<3) & (5<Y) & (Y<7)";

    /**
     * Exactly two solutions: X is 5 or 6, Y must be 6, and Z+1==3 forces Z to 2.
     */
    private static final String validFormula3         = "(X>4) & (X <= 6) & (Y > 3) & (Y==6) & (Z+1==3)";

    private static final String invalidFormula1       = "(X>1) | (X<3)";
    private static final String unsatisfiableFormula1 = "X==2 & X==3";

    /** Negation and disjunction, which JaCoP solves: X=4 and X=5, then X=0 and X=6. */
    private static final String negatedFormula        = "not (X > 5) & X >= 4 & X <= 9";
    private static final String disjunctiveFormula    = "(X < 1 | X > 5) & X >= 0 & X <= 6";

    private Agent ag;

    /**
     * The agent is initialised before any test evaluates a formula against it.
     */
    @Before
    public void setUp() throws Exception {
        this.constraintSolver = new JacopConstraintSolver();
        this.ag = new Agent();
        this.ag.initAg();
    }

    @Test
    public void testFindFirstSolutionLogicalFormula() {
        try {
            LogicalFormula formula = ASSyntax.parseFormula(validFormula1Nice);
            assertNotNull(formula);

            Unifier unifier = this.constraintSolver.findFirstSolution(formula);
            assertNotNull(unifier);
            // Evaluating the formula under the returned bindings yields at least one consequence
            // only if those bindings satisfy every conjunct.
            assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = ASSyntax.parseFormula(validFormula1Free);
            assertNotNull(formula);
            unifier = this.constraintSolver.findFirstSolution(formula);
            assertNotNull(unifier);
            assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = ASSyntax.parseFormula(validFormula2Nice);
            unifier = this.constraintSolver.findFirstSolution(formula);
            assertNotNull(unifier);
            // X>1 and X<3 leave only X=2, and Y>5 and Y<7 leave only Y=6, so the single solution
            // is fixed.
            assertEquals(2, Integer.parseInt(unifier.get("X").toString()));
            assertEquals(6, Integer.parseInt(unifier.get("Y").toString()));
            assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = ASSyntax.parseFormula(validFormula2Free);
            unifier = this.constraintSolver.findFirstSolution(formula);
            assertNotNull(unifier);
            assertEquals(2, Integer.parseInt(unifier.get("X").toString()));
            assertEquals(6, Integer.parseInt(unifier.get("Y").toString()));
            assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = ASSyntax.parseFormula(validFormula3);
            unifier = this.constraintSolver.findFirstSolution(formula);
            assertNotNull(unifier);
            // Of the two solutions, the one with X=5 is expected first.
            assertEquals(5, Integer.parseInt(unifier.get("X").toString()));
            assertEquals(6, Integer.parseInt(unifier.get("Y").toString()));
            assertEquals(2, Integer.parseInt(unifier.get("Z").toString()));
            assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());
        } catch (Exception e) {
            // Any exception becomes a test failure whose message carries the stack trace.
            e.printStackTrace();
            fail(Arrays.toString(e.getStackTrace()));
        }
    }

    @Test
    public void testFindBestSolution() throws Exception {
        Unifier unifier = this.constraintSolver.findBestSolution(ASSyntax.parseFormula(validFormula2Nice));
        assertEquals(2, Integer.parseInt(unifier.get("X").toString()));
        assertEquals(6, Integer.parseInt(unifier.get("Y").toString()));
        // A formula with no solution makes findBestSolution return null rather than throw.
        assertNull(this.constraintSolver.findBestSolution(ASSyntax.parseFormula(unsatisfiableFormula1)));
    }

    @Test
    public void testFindAllSolutions() {
        try {
            LogicalFormula formula = ASSyntax.parseFormula(validFormula3);
            Iterator<Unifier> solutions = this.constraintSolver.findAllSolutions(formula);
            assertNotNull(solutions);
            assertTrue(solutions.hasNext());

            int numSolutions = 0;
            while(solutions.hasNext()) {
                Unifier unifier = solutions.next();
                numSolutions += 1;
                // Each check runs on a copy of the formula instead of the object passed to the
                // solver.
                LogicalFormula cloned =  (LogicalFormula) formula.clone();
                assertTrue(cloned.logicalConsequence(this.ag, unifier).hasNext());
            }
            // X has two values (5 and 6) while Y and Z are fixed, giving exactly two solutions.
            assertEquals(2, numSolutions);

            // not (X > 5) means X <= 5, which within 4..9 leaves 4 and 5; in the next case X < 1
            // or X > 5 within 0..6 leaves 0 and 6.
            assertEquals(Arrays.asList(4, 5), CreamConstraintSolverTest.valuesOfX(this.constraintSolver.findAllSolutions(ASSyntax.parseFormula(negatedFormula))));
            assertEquals(Arrays.asList(0, 6), CreamConstraintSolverTest.valuesOfX(this.constraintSolver.findAllSolutions(ASSyntax.parseFormula(disjunctiveFormula))));

        } catch (Exception e) {
            e.printStackTrace();
            fail(Arrays.toString(e.getStackTrace()));
        }
    }

    @Test
    public void testSatisfiable() {
        try {
            LogicalFormula formula = ASSyntax.parseFormula(validFormula1Nice);
            // These calls pass a null agent, so the solver must decide satisfiability without one.
            assertTrue(this.constraintSolver.satisfiable(formula, null));

            formula = ASSyntax.parseFormula(validFormula1Free);
            assertTrue(this.constraintSolver.satisfiable(formula, null));

            formula = ASSyntax.parseFormula(validFormula2Nice);
            assertTrue(this.constraintSolver.satisfiable(formula, null));

            formula = ASSyntax.parseFormula(validFormula2Free);
            assertTrue(this.constraintSolver.satisfiable(formula, null));

            formula = ASSyntax.parseFormula(unsatisfiableFormula1);
            assertFalse(this.constraintSolver.satisfiable(formula, null));

            // A ground comparison with no variables is checked as a plain fact, and 1 > 2 has no
            // solution.
            assertFalse(this.constraintSolver.satisfiable(ASSyntax.parseFormula("1 > 2"), null));
            assertTrue(this.constraintSolver.satisfiable(ASSyntax.parseFormula("X == 4"), null));
            try {
                // Comparing a variable with the atom a cannot become an integer constraint, so a
                // RuntimeException naming the term is expected.
                this.constraintSolver.satisfiable(ASSyntax.parseFormula("X > a"), null);
                fail();
            } catch (RuntimeException e) {
                assertEquals("Unexpected term type for 'a'", e.getMessage());
            }

        } catch (Exception e) {
            e.printStackTrace();
            fail(Arrays.toString(e.getStackTrace()));
        }
    }
}
