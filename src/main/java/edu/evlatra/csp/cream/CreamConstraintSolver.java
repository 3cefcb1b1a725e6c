/*
 * Turns Jason formulas into Cream constraint networks and reads Cream solutions back as Jason
 * unifiers. Each public entry clears the variable map, converts the formula recursively into one
 * `Network`, and then runs a `DefaultSolver` on it. The conversion accepts only conjunctions,
 * negated relations, relations over variables and numbers, and `+`, `-`, `*` arithmetic;
 * disjunction and other operators raise `ConstraintSolverException`. `solutionToUnifier` binds
 * each variable recorded during conversion to its value in the solution.
 */
package edu.evlatra.csp.cream;

import edu.evlatra.csp.ConstraintSolver;
import edu.evlatra.csp.ConstraintSolverException;

import jason.NoValueException;
import jason.asSemantics.Agent;
import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;
import jason.asSyntax.ArithExpr;
import jason.asSyntax.Literal;
import jason.asSyntax.LogExpr;
import jason.asSyntax.LogicalFormula;
import jason.asSyntax.NumberTerm;
import jason.asSyntax.RelExpr;
import jason.asSyntax.RelExpr.RelationalOp;
import jason.asSyntax.Term;
import jason.asSyntax.parser.ParseException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.ac.kobe_u.cs.cream.DefaultSolver;
import jp.ac.kobe_u.cs.cream.Domain;
import jp.ac.kobe_u.cs.cream.IntVariable;
import jp.ac.kobe_u.cs.cream.Network;
import jp.ac.kobe_u.cs.cream.Solution;
import jp.ac.kobe_u.cs.cream.Solver;
import jp.ac.kobe_u.cs.cream.Variable;

public class CreamConstraintSolver extends ConstraintSolver {
	/**
	 * Maps a Jason variable's text to its Cream variable, so every occurrence of X in a formula
	 * constrains the same variable. It only describes the formula converted most recently. An
	 * iterator from `findAllSolutions` reads it on each `next()`, so it depends on no later call
	 * having cleared it.
	 */
	private HashMap<String, IntVariable> variables = new HashMap<String, IntVariable>();
	
	public CreamConstraintSolver() {
		super();
	}

	public Unifier findFirstSolution(LogicalFormula formula) throws ConstraintSolverException {
		variables.clear();
		try {
			Network net = logicalFormulaToNetwork(formula);
			return findFirstSolution(net);
		} catch (Exception e) {
			throw new ConstraintSolverException(e);
		}
	}
	
	protected Unifier findFirstSolution(Network net) throws Exception {
		Solver solver = new DefaultSolver(net, -1);
		Solution solution = solver.findFirst();
		
		return solutionToUnifier(solution);
	}
	
	public Unifier findBestSolution(LogicalFormula formula) throws ConstraintSolverException {
		variables.clear();
		try {
		Network net = logicalFormulaToNetwork(formula);
			return findBestSolution(net);
		} catch (Exception e) {
			throw new ConstraintSolverException(e);
		}
	}
	
	protected Unifier findBestSolution(Network net) throws Exception {
		Solver solver = new DefaultSolver(net, -1);
		Solution solution = solver.findBest();
		
		return solutionToUnifier(solution);
	}
	
	public Iterator<Unifier> findAllSolutions(LogicalFormula formula) throws ConstraintSolverException {
		variables.clear();
		try {
			Network net = logicalFormulaToNetwork(formula);
			return findAllSolutions(net);
		} catch (Exception e) {
			throw new ConstraintSolverException(e);
		}
	}
	
	protected Iterator<Unifier> findAllSolutions(Network net) throws Exception {
		Solver solver = new DefaultSolver(net, -1);
		return new UnifierIterator(solver);
	}
	
	public boolean satisfiable(LogicalFormula formula, Agent ag) throws ConstraintSolverException {
		// Constant true or false is answered directly, because a bare literal would fail the
		// `LogExpr`/`RelExpr` check in `logicalFormulaToNetwork`.
		if (formula.equals(Literal.LTrue)) return true;
		if (formula.equals(Literal.LFalse)) return false;
		variables.clear();
		try {
			Network net = logicalFormulaToNetwork(formula);
			return satisfiable(net);
		} catch (Exception e) {
			throw new ConstraintSolverException(e);
		}
	}
	
	public boolean satisfiable(Network net) {
		Solver solver = new DefaultSolver(net, -1);
		Solution solution = solver.findFirst();
		
		// Satisfiable exactly when the search finds at least one solution.
		if (solution!=null)
			return true;
		else 
			return false;
	}
	
	/**
	 * Converts a solution into a {@link Unifier} object
	 * @throws ParseException 
	 */
	private Unifier solutionToUnifier(Solution solution) throws ParseException {
		if(solution == null)
			return null;
		
		Unifier unifier = new Unifier();
		
		// Each recorded variable is unified with the text of its domain in the solution, parsed
		// back into a Jason term. A variable with no occurrence in the formula is never in the
		// map.
		for (Variable var : this.variables.values()) {
			Domain domain = solution.getDomain(var);
			unifier.unifies(ASSyntax.parseVar(var.toString()), ASSyntax.parseTerm(domain.toString()));
		}
		return unifier;
	}
	
	
	/**
	 * Converts a formula into a constraint network
	 * @param formula A {@link LogicalFormula}
	 * @throws ConstraintSolverException 
	 */
	public Network logicalFormulaToNetwork(LogicalFormula formula) throws ConstraintSolverException {
		// Other formula kinds, such as a plain literal `p(1)`, are rejected before any network is
		// built.
		if (!(formula instanceof LogExpr || formula instanceof RelExpr))
			throw new ConstraintSolverException("Could not convert formula to constraint network");
		Network net = new Network();
		
		logicalFormulaToNetwork(formula, net);
		
		return net;
	}
	
	/*
	 * Logic Internals
	 */
	
	protected void logicalFormulaToNetwork(LogicalFormula formula, Network net) throws ConstraintSolverException {
		if (formula instanceof LogExpr ) {
			LogExpr expression = (LogExpr) formula;
			logicalExpressionToNetwork(expression, net);
		} else if (formula instanceof RelExpr) {
			relExpressionToIntVariable((RelExpr) formula, net);
		}
	}

	protected void logicalExpressionToNetwork(LogExpr expression, Network net) throws ConstraintSolverException {
		
		// `and` adds every conjunct to the same network, so "X >= 1 & X < 5" places two
		// constraints on one shared X; nested conjunctions recurse the same way.
		switch (expression.getOp()) {
		case not:
			IntVariable lhs = null;
			if (expression.isArithExpr()) {
				lhs = arithExpressionToIntVariable((ArithExpr) expression.getTerm(0), net);
			} else {
				// The relation is added with the operator that holds exactly when its own does not.
				RelExpr relation = (RelExpr) expression.getTerm(0);
				lhs = relExpressionToIntVariable(new RelExpr(relation.getLHS(), negation(relation.getOp()), relation.getRHS()), net);
			}
			break;
		case and:
			List<Term> terms = expression.getTerms();
			for (Term term: terms) {
				termToNetwork(term, net);
			}
			break;
		case or:
			throw new ConstraintSolverException("Disjuntction is not supported");
		default:
			throw new ConstraintSolverException("Unexpected operation");
		}
	}
	protected void termToNetwork(Term term, Network net) throws ConstraintSolverException {
		if (term.isAtom()) {
			atomToIntVariable(term, net);
			
		} 
		if (term instanceof ArithExpr) {
			arithExpressionToIntVariable((ArithExpr) term, net);
		} else if (term instanceof LogExpr) {
			logicalExpressionToNetwork((LogExpr) term, net);
		} else if (term instanceof RelExpr) {
			relExpressionToIntVariable((RelExpr) term, net);
		} 
	}

	/*
	 * Relational Internals
	 */
	protected IntVariable atomToIntVariable(Term term, Network net) throws ConstraintSolverException {
		// Variables become named Cream variables, reused through the map. Numbers become constants
		// after `solve()` is truncated to int, so 2.7 becomes 2.
		if (!(term.isAtom() || term.isNumeric() || term.isVar())) {
			throw new ConstraintSolverException("Term " + term + " is not an atom, number or variable");
		}
		
		IntVariable var = null;
		if (term.isVar()) {
			if (term.isGround() && term.isNumeric()) {
				try {
					var = new IntVariable(net, (int)((NumberTerm)term).solve());
				} catch (NoValueException e) {
					throw new ConstraintSolverException(e);
				}
			} else {
				String key = term.toString();
				if (variables.containsKey(key)) {
					var = variables.get(key);
				} else {
					var = new IntVariable(net, term.toString());
					variables.put(key, var);
				}
				
			}
		} else if (!term.equals(Literal.LTrue)){
			if (!term.isNumeric()) throw new ConstraintSolverException("Unexpected term type: "+term.getClass()+" for '"+term.toString()+"'");
			if (term instanceof ArithExpr) {
				return arithExpressionToIntVariable((ArithExpr) term, net);
			}
			try {
				var = new IntVariable(net, (int)((NumberTerm)term).solve());
			} catch (NoValueException e) {
				throw new ConstraintSolverException(e);
			}
		}
		return var;
	}
	
	protected IntVariable relExpressionToIntVariable(RelExpr expression, Network net) throws ConstraintSolverException {
		if (expression.isAtom()) {
			return atomToIntVariable(expression, net);
		}
		
		// Both sides are reduced to variables first, then a Cream constraint of the matching kind
		// is placed between them; the returned lhs is ignored by most callers.
		IntVariable lhs = atomToIntVariable(expression.getLHS(), net);
		IntVariable rhs = atomToIntVariable(expression.getRHS(), net);
		
		switch (expression.getOp()) {
		case gt: lhs.gt(rhs); break;
		case gte: lhs.ge(rhs); break;
		case lt: lhs.lt(rhs); break;
		case lte: lhs.le(rhs); break;
		case eq: lhs.equals(rhs); break;
		case dif: lhs.notEquals(rhs); break;
		default:
			throw new ConstraintSolverException(expression.getOp()+" not supported");
		}
		
		
		return lhs;
	}
	
	/**
	 * Gives the operator that holds exactly when `op` does not; for example, not (X > 3) becomes X
	 * <= 3.
	 */
	private static RelationalOp negation(RelationalOp op) throws ConstraintSolverException {
		switch (op) {
		case gt: return RelationalOp.lte;
		case gte: return RelationalOp.lt;
		case lt: return RelationalOp.gte;
		case lte: return RelationalOp.gt;
		case eq: return RelationalOp.dif;
		case dif: return RelationalOp.eq;
		default:
			throw new ConstraintSolverException(op+" not supported");
		}
	}
	
	protected IntVariable arithExpressionToIntVariable(ArithExpr expression, Network net) throws ConstraintSolverException {
		if (expression.isAtom()) {
			return atomToIntVariable(expression, net);
		}
		
		// Each operand is converted recursively, and Cream's `add`, `subtract` or `multiply`
		// returns a variable for the combined value. In "X + 2 > Y", for instance, that result is
		// compared with Y.
		IntVariable lhs = atomToIntVariable(expression.getLHS(), net);
		IntVariable rhs = atomToIntVariable(expression.getRHS(), net);
		
		switch (expression.getOp()) {
		case plus:
			lhs = lhs.add(rhs);
			break;
		case minus:
			lhs = lhs.subtract(rhs);
			break;
		case times:
			lhs = lhs.multiply(rhs);
			break;
		default:
			throw new ConstraintSolverException(expression.getOp()+" not supported");
		}
		
		return lhs;
	}
	

	/**
	 * Walks the solutions of a solver that runs from construction onward. `hasNext` must be called
	 * before each `next`, since `next` reads the solution that `hasNext` waited for.
	 */
	protected class UnifierIterator implements Iterator<Unifier> {
		private Solver solver;
		
		public UnifierIterator(Solver solver) {
			this.solver = solver;
			this.solver.start();
		}

		public boolean hasNext() {
			// Blocks until the solver yields another solution. Once the search has no more, it
			// stops the solver so its thread can end.
			if (solver.waitNext())
				return true;
			else {
				solver.stop();
				return false;
			}
		}

		public Unifier next() {
			// A solution that cannot be parsed back into terms yields null after printing the
			// stack trace.
			Solution solution = solver.getSolution();
			try {
				return solutionToUnifier(solution);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return null;
		}

		public void remove() {}

		/**
		 * An iterator dropped before the search is exhausted stops its solver, so the solver's
		 * thread does not wait forever for the next request.
		 */
		@Override
		protected void finalize() {
			solver.stop();
		}
	}
}
