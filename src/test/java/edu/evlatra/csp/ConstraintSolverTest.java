/*
 * Checks that the static factory createConstraintSolver picks its back end from the shared static
 * field currentSolver. It also checks that the factory falls back to the Jason back end when JaCoP
 * cannot be loaded, and that findFirstSolution rejects text that does not parse. Tests write
 * currentSolver, so the @After method puts CREAM_SOLVER back after each one.
 */
package edu.evlatra.csp;

import static org.junit.Assert.assertEquals;

import edu.evlatra.csp.cream.CreamConstraintSolver;
import edu.evlatra.csp.jacop.JacopConstraintSolver;
import edu.evlatra.csp.jason.JasonConstraintSolver;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Test;

public class ConstraintSolverTest {

    @After
    public void restoreDefault() {
        ConstraintSolver.currentSolver = ConstraintSolver.CREAM_SOLVER;
    }

    @Test
    public void testCreateConstraintSolverChoosesBackEnd() {
        Class<?>[] expected = { JasonConstraintSolver.class, CreamConstraintSolver.class, JacopConstraintSolver.class };
        // The constants index expected, so this passes only when JASON_SOLVER, CREAM_SOLVER and
        // JACOP_SOLVER are 0, 1 and 2.
        for (int solver = ConstraintSolver.JASON_SOLVER; solver <= ConstraintSolver.JACOP_SOLVER; solver++) {
            ConstraintSolver.currentSolver = solver;
            assertEquals(expected[solver], ConstraintSolver.createConstraintSolver().getClass());
        }
    }

    /** The project's classes are loaded again, over a parent that hides JaCoP. */
    @Test
    public void testCreateConstraintSolverFallsBackWithoutLibrary() throws Exception {
        ClassLoader withoutJacop = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // The project's package is refused here too, so that the URLClassLoader below
                // defines those classes itself and their JaCoP references resolve through this
                // loader and fail.
                if (name.startsWith("org.jacop.") || name.startsWith("edu.evlatra.csp."))
                    throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
        URL classes = ConstraintSolver.class.getProtectionDomain().getCodeSource().getLocation();
        Class<?> factory = new URLClassLoader(new URL[] { classes }, withoutJacop).loadClass(ConstraintSolver.class.getName());
        // The reloaded class is a separate Class object from ConstraintSolver, so its field and
        // method are reached by reflection.
        factory.getField("currentSolver").setInt(null, ConstraintSolver.JACOP_SOLVER);
        Object solver = factory.getMethod("createConstraintSolver").invoke(null);
        // Classes from different loaders never compare equal, so names are compared.
        assertEquals(JasonConstraintSolver.class.getName(), solver.getClass().getName());
    }

    @Test(expected = ConstraintSolverException.class)
    public void testFindFirstSolutionRejectsUnparsableText() throws Exception {
        ConstraintSolver.createConstraintSolver().findFirstSolution("X >> 3 &");
    }
}
