/*
 * Unit tests for a solver that turns Jason logical formulas into integer constraints and reports
 * bindings for their variables. Each test parses fixed formula strings with ASSyntax, passes them
 * to one solver query (first, best or all solutions, satisfiability, or conversion to a network),
 * and checks the result. Returned unifiers are checked in two ways: against exact expected values,
 * and by asking the formula itself, under that unifier, for a logical consequence in a prepared
 * agent. setup runs before every test, so each test gets a fresh solver and agent.
 */
package edu.evlatra.csp.cream;

import edu.evlatra.csp.ConstraintSolverException;

import jason.asSemantics.Agent;
import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;
import jason.asSyntax.LogicalFormula;
import jason.asSyntax.parser.ParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Any exception thrown in most tests is caught and turned into a failure carrying the stack trace,
 * so an unexpected throw never passes silently.
 */
public class CreamConstraintSolverTest {

    /**
     * Replaced before each test, so nothing a query leaves behind can carry over into another
     * test.
     */
    private CreamConstraintSolver constraintSolver;

    /**
     * Used only to evaluate formulas under a returned unifier; satisfiable is always called with
     * null instead.
     */
    private Agent ag;


    /**
     * X ranges over 100..500 and Y over 5..45, so many answers fit and only truth under the
     * unifier is asserted, never exact values.
     */
    private final static String validFormula1Nice="X >= 100 & X <= 500 & Y >= 5 & Y <= 45";

    /**
     * Same bounds as the form above but with constants on the left, to cover both operand orders
     * in relations.
     */
    private final static String validFormula1Free="100 <= X & X <= 500 & 5<= Y & Y <= 45";

    /**
     * Only X=2 and Y=6 fit, since X lies strictly between 1 and 3 and Y strictly between 5 and 7.
     */
    private final static String validFormula2Nice="(X>1) & (X<3) & (Y>5) & (Y<7)";

    private final static String validFormula2Free="(1<X) & (X<3) & (5<Y) & (Y<7)";

    /**
     * X>4 and X<=6 leave 5 and 6; Y is fixed at 6; Z+1==3 gives Z=2, so two solutions differ only
     * in X.
     */
    private final static String validFormula3 = "(X>4) & (X <= 6) & (Y > 3) & (Y==6) & (Z+1==3)";



    /**
     * Disjunction, used only to check how network conversion reports unsupported operators.
     */
    private final static String invalidFormula1="(X>1) | (X<3)";

    /**
     * One variable cannot equal both 2 and 3, so no solution exists.
     */
    private final static String unsatisfiableFormula1 = "X==2 & X==3";

    /**
     * A lone relation, and a negation that leaves X=4 and X=5.
     */
    private final static String singleRelation = "X == 4";

    /**
     * not (X > 5) acts as X <= 5 here, which the bounds 4..9 cut down to two values.
     */
    private final static String negatedFormula = "not (X > 5) & X >= 4 & X <= 9";

    @Before
    public void setup() {
        constraintSolver = new CreamConstraintSolver();
        ag = new Agent();
        // Initialised so the logicalConsequence checks below can evaluate formulas against this
        // agent.
        ag.initAg();

    }


    /**
     * Test method for {@link edu.evlatra.csp.cream.CreamConstraintSolver#findFirstSolution(jason.asSyntax.LogicalFormula)}.
     */
    @Test
    public void testFindFirstSolutionLogicalFormula() {

        try {
            LogicalFormula formula = (LogicalFormula) ASSyntax.parseFormula(validFormula1Nice);
            Assert.assertNotNull(formula);
            Unifier unifier = constraintSolver.findFirstSolution(formula);
            Assert.assertNotNull(unifier);
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula1Free);
            Assert.assertNotNull(formula);
            unifier = constraintSolver.findFirstSolution(formula);
            Assert.assertNotNull(unifier);
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula2Nice);
            unifier = constraintSolver.findFirstSolution(formula);
            Assert.assertNotNull(unifier);
            // With a single value per variable, the first solution must be exactly X=2, Y=6.
            Assert.assertEquals(2,Integer.parseInt(unifier.get("X").toString()));
            Assert.assertEquals(6,Integer.parseInt(unifier.get("Y").toString()));
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula2Free);
            unifier = constraintSolver.findFirstSolution(formula);
            Assert.assertNotNull(unifier);
            Assert.assertEquals(2,Integer.parseInt(unifier.get("X").toString()));
            Assert.assertEquals(6,Integer.parseInt(unifier.get("Y").toString()));
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula3);
            unifier = constraintSolver.findFirstSolution(formula);
            Assert.assertNotNull(unifier);
            // X=5 is the smaller of the two allowed values, and the test expects it to come first.
            Assert.assertEquals(5,Integer.parseInt(unifier.get("X").toString()));
            Assert.assertEquals(6,Integer.parseInt(unifier.get("Y").toString()));
            Assert.assertEquals(2,Integer.parseInt(unifier.get("Z").toString()));
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            unifier = constraintSolver.findFirstSolution(ASSyntax.parseFormula(singleRelation));
            Assert.assertEquals(4,Integer.parseInt(unifier.get("X").toString()));
            // X - 3 == 4 gives X=7, and X * 2 == 14 agrees, so subtraction and multiplication must
            // both be converted.
            unifier = constraintSolver.findFirstSolution(ASSyntax.parseFormula("X - 3 == 4 & X * 2 == 14"));
            Assert.assertEquals(7,Integer.parseInt(unifier.get("X").toString()));
            // A ground, false relation with no variables must yield null, not an empty unifier.
            Assert.assertNull(constraintSolver.findFirstSolution(ASSyntax.parseFormula("1 > 2")));

        } catch (Exception e1) {
            e1.printStackTrace();
            Assert.fail(Arrays.toString(e1.getStackTrace()));
        }

    }

    /**
     * Test method for {@link edu.evlatra.csp.cream.CreamConstraintSolver#findBestSolution(jason.asSyntax.LogicalFormula)}.
     */
    @Test
    public void testFindBestSolutionLogicalFormula() {

        try {
            LogicalFormula formula = (LogicalFormula) ASSyntax.parseFormula(validFormula1Nice);
            Assert.assertNotNull(formula);
            Unifier unifier = constraintSolver.findBestSolution(formula);
            Assert.assertNotNull(unifier);
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula1Free);
            Assert.assertNotNull(formula);
            unifier = constraintSolver.findBestSolution(formula);
            Assert.assertNotNull(unifier);
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula2Nice);
            unifier = constraintSolver.findBestSolution(formula);
            Assert.assertNotNull(unifier);
            Assert.assertEquals(2,Integer.parseInt(unifier.get("X").toString()));
            Assert.assertEquals(6,Integer.parseInt(unifier.get("Y").toString()));
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula2Free);
            unifier = constraintSolver.findBestSolution(formula);
            Assert.assertNotNull(unifier);
            Assert.assertEquals(2,Integer.parseInt(unifier.get("X").toString()));
            Assert.assertEquals(6,Integer.parseInt(unifier.get("Y").toString()));
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula3);
            unifier = constraintSolver.findBestSolution(formula);
            Assert.assertNotNull(unifier);
            Assert.assertEquals(5,Integer.parseInt(unifier.get("X").toString()));
            Assert.assertEquals(6,Integer.parseInt(unifier.get("Y").toString()));
            Assert.assertEquals(2,Integer.parseInt(unifier.get("Z").toString()));
            Assert.assertTrue(formula.logicalConsequence(this.ag, unifier).hasNext());

            // An unsatisfiable formula must make the best-solution query return null as well.
            Assert.assertNull(constraintSolver.findBestSolution(ASSyntax.parseFormula(unsatisfiableFormula1)));
        } catch (Exception e1) {
            e1.printStackTrace();
            Assert.fail(Arrays.toString(e1.getStackTrace()));
        }

    }

    /**
     * Test method for {@link edu.evlatra.csp.cream.CreamConstraintSolver#findAllSolutions(jason.asSyntax.LogicalFormula)}.
     */
    @Test
    public void testFindAllSolutionsLogicalFormula() throws Exception {
        // Both solutions of validFormula3 are expected, with X=5 before X=6.
        Assert.assertEquals(Arrays.asList(5, 6), valuesOfX(constraintSolver.findAllSolutions(ASSyntax.parseFormula(validFormula3))));
        // The negation must reach all-solutions search too, giving exactly X=4 then X=5.
        Assert.assertEquals(Arrays.asList(4, 5), valuesOfX(constraintSolver.findAllSolutions(ASSyntax.parseFormula(negatedFormula))));

        // Iterators dropped after one solution must not leave their search threads waiting.
        int threads = Thread.activeCount();
        // Only the first hasNext is called on each iterator, which is then dropped without being
        // drained.
        for (int i = 0; i < 20; i++)
            constraintSolver.findAllSolutions(ASSyntax.parseFormula(validFormula3)).hasNext();
        // Retries garbage collection up to 50 times, 100 ms apart, so cleanup has about five
        // seconds before the count is checked.
        for (int i = 0; i < 50 && Thread.activeCount() > threads; i++) {
            System.gc();
            Thread.sleep(100);
        }
        // The live thread count must fall back to its level from before the twenty abandoned
        // queries.
        Assert.assertTrue(Thread.activeCount() <= threads);
    }

    /** The value of X in each solution, in the order of the search; the JaCoP tests use it too. */
    public static List<Integer> valuesOfX(Iterator<Unifier> solutions) {
        List<Integer> values = new ArrayList<Integer>();
        // Drains the iterator completely and parses X's binding as an integer for each solution.
        while (solutions.hasNext())
            values.add(Integer.parseInt(solutions.next().get("X").toString()));
        return values;
    }

    /**
     * Test method for {@link edu.evlatra.csp.cream.CreamConstraintSolver#satisfiable(jason.asSyntax.LogicalFormula, jason.asSemantics.Agent)}.
     */
    @Test
    public void testSatisfiableLogicalFormula() {

        try {
            LogicalFormula formula = (LogicalFormula) ASSyntax.parseFormula(validFormula1Nice);
            // A null agent is passed throughout, so these formulas must be decided without any
            // agent.
            Assert.assertTrue(constraintSolver.satisfiable(formula,null));

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula1Free);
            Assert.assertTrue(constraintSolver.satisfiable(formula, null));

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula2Nice);
            Assert.assertTrue(constraintSolver.satisfiable(formula, null));

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula2Free);
            Assert.assertTrue(constraintSolver.satisfiable(formula, null));


            formula = (LogicalFormula) ASSyntax.parseFormula(unsatisfiableFormula1);
            Assert.assertFalse(constraintSolver.satisfiable(formula, null));

            Assert.assertTrue(constraintSolver.satisfiable(ASSyntax.parseFormula(singleRelation), null));
            Assert.assertFalse(constraintSolver.satisfiable(ASSyntax.parseFormula("1 > 2"), null));
            Assert.assertTrue(constraintSolver.satisfiable(ASSyntax.parseFormula(negatedFormula), null));
            // The constant false has no variables, yet it must still be reported as unsatisfiable.
            Assert.assertFalse(constraintSolver.satisfiable(ASSyntax.parseFormula("false"), null));

        } catch (Exception e1) {
            e1.printStackTrace();
            Assert.fail(Arrays.toString(e1.getStackTrace()));
        }

    }

    /**
     * Test method for {@link edu.evlatra.csp.cream.CreamConstraintSolver#logicalFormulaToNetwork(jason.asSyntax.LogicalFormula)}.
     */
    @Test
    public void testLogicalFormulaToNetworkLogicalFormula() {
        try {
            LogicalFormula formula = (LogicalFormula) ASSyntax.parseFormula(validFormula1Free);
            Assert.assertNotNull(constraintSolver.logicalFormulaToNetwork(formula));

            formula = (LogicalFormula) ASSyntax.parseFormula(validFormula1Nice);
            Assert.assertNotNull(constraintSolver.logicalFormulaToNetwork(formula));

            formula = (LogicalFormula) ASSyntax.parseFormula(invalidFormula1);
            try{
                // Either outcome passes here: a null network, or the exception checked in the
                // catch below.
                Assert.assertNull(constraintSolver.logicalFormulaToNetwork(formula));
            }catch(ConstraintSolverException e){
                // The message is compared verbatim, so any change to its text breaks this test.
                Assert.assertEquals("Disjuntction is not supported",e.getMessage());
            }

        } catch (ParseException e) {
            e.printStackTrace();
            Assert.fail(Arrays.toString(e.getStackTrace()));
        } catch (ConstraintSolverException e) {
            e.printStackTrace();
            Assert.fail(Arrays.toString(e.getStackTrace()));
        }
    }


}
