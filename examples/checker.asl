// Calls edu.evlatra.csp.satisfiable with satisfiable, unsatisfiable and unparsable formulas, as a
// string and as a term, in a plan context and in a plan body, prints each outcome and stops the MAS.

!start.

// In a plan context the plan applies only when the formula has a solution.
+!start : edu.evlatra.csp.satisfiable("X > 1 & X < 3")
   <- .print("context, string: X > 1 & X < 3 is satisfiable");
      !check(unsatisfiable);
      !check(term);
      !check(unparsable);
      .stopMAS.
+!start
   <- .print("context, string: X > 1 & X < 3 is not satisfiable");
      .stopMAS.

// In a plan body the action fails when the formula has no solution or does not parse; the failure
// plan prints it and the agent goes on.
+!check(unsatisfiable)
   <- edu.evlatra.csp.satisfiable("X==2 & X==3");
      .print("body, string: X==2 & X==3 is satisfiable").
+!check(term)
   <- edu.evlatra.csp.satisfiable(X > 1 & X < 3);
      .print("body, term: X > 1 & X < 3 is satisfiable").
+!check(unparsable)
   <- edu.evlatra.csp.satisfiable("X >> 3 &");
      .print("body, string: X >> 3 & is satisfiable").
-!check(C)
   <- .print("body: check(", C, ") failed").
