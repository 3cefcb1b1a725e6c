package edu.evlatra.csp;

import static org.junit.Assert.assertTrue;

import jason.architecture.AgArch;
import jason.asSemantics.Agent;
import jason.asSemantics.TransitionSystem;
import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;

import java.io.StringReader;

import org.junit.Test;

/**
 * The internal action called by an agent that Jason's own interpreter runs: with a string and a term
 * argument, in a plan context and in a plan body, and with text that does not parse.
 */
public class SatisfiableTest {

    @Test
    public void testAgentCallsTheAction() throws Exception {
        Agent ag = new Agent();
        new TransitionSystem(ag, null, null, new AgArch());
        ag.initAg();
        ag.parseAS(new StringReader(
                "!context. !body(\"X==2 & X==3\"). !body(X > 1 & X < 3). !body(\"X >> 3 &\").\n"
                + "+!context : edu.evlatra.csp.satisfiable(\"X > 1 & X < 3\") <- +context(succeeded).\n"
                + "+!context <- +context(failed).\n"
                + "+!body(F) <- edu.evlatra.csp.satisfiable(F); +body(F, succeeded).\n"
                + "-!body(F) <- +body(F, failed).\n"));
        ag.addInitialGoalsInTS();
        for (int i = 0; i < 30; i++)
            ag.getTS().reasoningCycle();
        for (String belief : new String[] { "context(succeeded)", "body(\"X==2 & X==3\", failed)",
                "body(X > 1 & X < 3, succeeded)", "body(\"X >> 3 &\", failed)" })
            assertTrue(belief, ag.believes(ASSyntax.parseLiteral(belief), new Unifier()));
    }
}
