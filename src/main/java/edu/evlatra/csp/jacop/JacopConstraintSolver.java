package edu.evlatra.csp.jacop;

import org.jacop.constraints.And;
import org.jacop.constraints.Constraint;
import org.jacop.constraints.Not;
import org.jacop.constraints.Or;
import org.jacop.constraints.PrimitiveConstraint;
import org.jacop.constraints.XdivYeqZ;
import org.jacop.constraints.XeqY;
import org.jacop.constraints.XgtY;
import org.jacop.constraints.XgteqY;
import org.jacop.constraints.XltY;
import org.jacop.constraints.XlteqY;
import org.jacop.constraints.XmodYeqZ;
import org.jacop.constraints.XmulYeqZ;
import org.jacop.constraints.XneqY;
import org.jacop.constraints.XplusYeqZ;
import org.jacop.core.IntDomain;
import org.jacop.core.IntVar;
import org.jacop.core.Store;
import org.jacop.core.ValueEnumeration;
import org.jacop.core.Var;
import org.jacop.search.DepthFirstSearch;
import org.jacop.search.IndomainMin;
import org.jacop.search.Search;
import org.jacop.search.SelectChoicePoint;
import org.jacop.search.SimpleSelect;
import org.jacop.search.SimpleSolutionListener;
import org.jacop.search.SmallestDomain;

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
import jason.asSyntax.Term;
import jason.asSyntax.parser.ParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of a constraint solver based on the Jacop library
 */
public class JacopConstraintSolver extends ConstraintSolver {

    /**
     * Holds the variables and constraints for the formula being solved. It is replaced on every
     * reset.
     */
    private Store store;

    /**
     * Only variables registered here are labelled by the search and reported in the unifier.
     */
    private HashMap<String,Var> variables;

    /**
     * Maps each solver variable back to its Jason term so solved values can be unified with the
     * original term.
     */
    private HashMap<Var,Term> terms;

    /** Resets the store and the variable and term maps, then imposes the converted formula. */
    private final void formulaToSAT(LogicalFormula formula){
        // A fresh store keeps constraints from an earlier formula out of the next search. This
        // must run before any conversion, because conversions impose on the store.
        store = new Store();
        variables = new HashMap<String,Var>();
        terms = new HashMap<Var,Term>();
        store.impose(convertLogicalFormula(formula));
    }

    /**
     * An arithmetic expression becomes an auxiliary variable holding its result; any other term
     * gets a variable of its own.
     */
    private final IntVar convertTerm(Term term){
        if(term.isArithExpr()){
            return this.convertArithExpr((ArithExpr)term);
        }else{
            return createVar(term);
        }
    }

    /**
     * Registers the variable in both maps so it is labelled and can be mapped back. A numeric
     * term's variable is named by its text and holds only its value; every occurrence of a name
     * shares one variable. Any other term, such as an atom, is rejected.
     */
    private final IntVar createVar(Term term){
        Var var=variables.get(term.toString());
        if(var!=null){
            return (IntVar) var;
        }
        if(term.isNumeric()){
            int value;
            try {
                value = (int) ((NumberTerm) term).solve();
            } catch (NoValueException e) {
                throw new RuntimeException(e);
            }
            var = new IntVar(store,term.toString(),value,value);
        }else if(term.isVar()){
            var = new IntVar(store,term.toString(),IntDomain.MinInt,IntDomain.MaxInt);
        }else{
            throw new RuntimeException("Unexpected term type for '" + term + "'");
        }
        terms.put(var,term);
        variables.put(var.id,var);

        return (IntVar) var;
    }


    /**
     * Variables are tied by equality to a "shadow" variable; createVar rejects atoms. Each
     * converted subformula is returned, not imposed, so an enclosing And, Or or Not can wrap it;
     * formulaToSAT imposes the formula as a whole.
     */
    private final PrimitiveConstraint convertLogicalFormula(LogicalFormula formula) {
        IntVar var=null;
        IntVar shadowVar = null;
        Constraint c = null;
        if(formula.isVar()){
            var = this.createVar(formula);
            shadowVar = new IntVar(store,"shadow" + formula);
            c = new XeqY(var,shadowVar);
        }else if(formula.isAtom() && formula.isGround()){
            var = this.createVar(formula);
            shadowVar = new IntVar(store,"shadow" + formula);
            c = new XeqY(var,shadowVar);
        }else if(formula.isArithExpr()){
            throw new RuntimeException("Cannot resolve an arithmetic expression in place of a logical one");
        }else if(formula instanceof LogExpr){
            c = this.convertLogExpr((LogExpr)formula);
        }else if(formula instanceof RelExpr){
            c = this.convertRelExpr((RelExpr)formula);
        }else if(formula.isInternalAction()){
            throw new RuntimeException("Cannot determine the satisfiability of an internal action");
        }
        return (PrimitiveConstraint)c;
    }

    private final PrimitiveConstraint convertLogExpr(LogExpr expr) {
        PrimitiveConstraint c=null;
        LogicalFormula lhs = expr.getLHS();
        // Negation has no right side.
        LogicalFormula rhs = expr.getArity() > 1 ? expr.getRHS() : null;
        PrimitiveConstraint c1 = null;
        switch(expr.getOp()){
            // Negation is unary, so only the left side is converted.
            case not:c1 = this.convertLogicalFormula(lhs);
                c = new Not(c1);
                break;
            case and:
                c1 = this.convertLogicalFormula(lhs);
                PrimitiveConstraint c2 = this.convertLogicalFormula(rhs);
                c = new And(c1,c2);
                break;
            case or:
                c1 = this.convertLogicalFormula(lhs);
                c2 = this.convertLogicalFormula(rhs);
                c = new Or(c1,c2);
                break;
            default:throw new RuntimeException("Unidentified or unsupported operation" + expr.getOp());

        }

        return c;
    }

    private final PrimitiveConstraint convertRelExpr(RelExpr expr) {
        Constraint c=null;
        Term lhs = expr.getLHS();
        Term rhs = expr.getRHS();

        IntVar x = this.convertTerm(lhs);
        IntVar y = this.convertTerm(rhs);

        switch(expr.getOp()){
            case gt:
                c = new XgtY(x, y);
                break;
            case gte:
                c = new XgteqY(x,y);
                break;
            case lt:
                c = new XltY(x,y);
                break;
            case lte:
                c = new XlteqY(x,y);
                break;
            case eq:
                c = new XeqY(x,y);
                break;
            case dif:
                c = new XneqY(x,y);
                break;
            // Unification is posted as plain equality, the same as eq.
            case unify:
                c = new XeqY(x,y);
                break;
            default:throw new RuntimeException("Unidentified or unsupported operation" + expr.getOp());

        }

        return (PrimitiveConstraint)c;

    }

    private final IntVar convertArithExpr(ArithExpr expr) {
        Constraint c=null;
        NumberTerm lhs = expr.getLHS();
        NumberTerm rhs = expr.getRHS();

        IntVar x = this.convertTerm(lhs);
        IntVar y = this.convertTerm(rhs);
        // The result variable is not registered in the maps, so it is never labelled or reported
        // in a unifier.
        IntVar z = new IntVar(store,IntDomain.MinInt,IntDomain.MaxInt);
        switch(expr.getOp()){
            case plus:
                c = new XplusYeqZ(x, y, z);
                break;
            case minus:
                // Subtraction is posted as z + y = x, which means z = x - y. For example, x=5 and
                // y=3 give z=2.
                c = new XplusYeqZ(z,y,x);
                break;
            case times:
                c = new XmulYeqZ(x,y,z);
                break;
            case div:
                c = new XdivYeqZ(x, y, z);
                break;
            case mod:
                c = new XmodYeqZ(x, y, z);
                break;
            // Integer division is posted with the same constraint as div.
            case intdiv:
                c = new XdivYeqZ(x, y, z);
                break;
            default:throw new RuntimeException("Unidentified or unsupported operation" + expr.getOp());

        }
        store.impose(c);
        return z;
    }

    /**
     * Finds the first solution for
     * a {@link jason.asSyntax.LogicalFormula} this solution does not
     * necessarily is the best found by the solver.
     *
     * @param formula
     *            The logical formula to be transformed
     * @return The unifier of a parameters that satisfy the formulas, or null
     * @throws ConstraintSolverException
     */
    @Override
    public Unifier findFirstSolution(LogicalFormula formula) throws ConstraintSolverException {
        formulaToSAT(formula);
        // Propagates before search. The labeling result below overwrites this value.
        boolean result = store.consistency();

        Search<Var> labelMaster = new DepthFirstSearch();

        // SmallestDomain picks the variable with the fewest remaining values first.
        SelectChoicePoint<Var> selectMaster = new SimpleSelect(variables.values().toArray(new Var[0]), new SmallestDomain(), new IndomainMin());
        labelMaster.setSelectChoicePoint(selectMaster);

        result = labelMaster.labeling(store, selectMaster);

        Unifier res=null;

        if(result) {


            try {
                res=createUnifierFromSolution();

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * No objective is ever set, so the first solution is a best one.
     *
     * @param formula
     *            The logical formula to be transformed
     * @return The unifier of a solution, or null
     * @throws ConstraintSolverException
     */
    @Override
    public Unifier findBestSolution(LogicalFormula formula) throws ConstraintSolverException {
        return findFirstSolution(formula);
    }

    /**
     * Runs the whole search and collects a unifier at each solution, in the order of the search.
     *
     * @param formula
     *            The logical formula to be transformed
     * @return An iterator over the unifiers of every solution
     * @throws ConstraintSolverException
     */
    @Override
    public Iterator<Unifier> findAllSolutions(LogicalFormula formula) throws ConstraintSolverException {
        formulaToSAT(formula);
        final List<Unifier> unifiers = new ArrayList<Unifier>();
        Search<Var> labelMaster = new DepthFirstSearch<Var>();
        // The listener counts no solution, so the search's own report would say there is none.
        labelMaster.setPrintInfo(false);
        labelMaster.setSolutionListener(new SimpleSolutionListener<Var>() {
            @Override
            public boolean executeAfterSolution(Search<Var> search, SelectChoicePoint<Var> select) {
                try {
                    unifiers.add(createUnifierFromSolution());
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                // false goes on to the next solution
                return false;
            }
        });
        labelMaster.labeling(store, new SimpleSelect(variables.values().toArray(new Var[0]), new SmallestDomain(), new IndomainMin()));
        return unifiers.iterator();
    }

    /**
     * True when findFirstSolution finds a solution.
     *
     * @param formula
     *            The formula to be tested
     * @param ag
     *            The agent that holds the set of preferences about the formula
     *            and possibly logic axioms
     * @return whether the formula has a solution
     * @throws ConstraintSolverException
     */
    @Override
    public boolean satisfiable(LogicalFormula formula, Agent ag) throws ConstraintSolverException {
        // Constant true and false are answered directly, because they convert to no constraint.
        if (formula.equals(Literal.LTrue)) return true;
        if (formula.equals(Literal.LFalse)) return false;
        return findFirstSolution(formula) != null;
    }

    /**
     * Binds each registered variable's term to the first value left in its domain. An empty domain
     * or a failed unification makes the whole result null.
     */
    private Unifier createUnifierFromSolution() throws ParseException {
        Unifier res=new Unifier();
        for(Var v:this.variables.values()){
            ValueEnumeration valueEnumeration = v.dom().valueEnumeration();
            String val="";
            if(valueEnumeration.hasMoreElements()) {
                val = String.valueOf(valueEnumeration.nextElement());
            }else
                return null;
            // The value is parsed back into a Jason term so it can unify with the original. A
            // numeric term unifies only with its own value.
            if(!res.unifies(terms.get(v),ASSyntax.parseTerm(val))){
                return null;
            }
        }
        return res;
    }

}
