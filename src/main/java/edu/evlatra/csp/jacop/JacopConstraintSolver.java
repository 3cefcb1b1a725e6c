package edu.evlatra.csp.jacop;

import JaCoP.constraints.And;
import JaCoP.constraints.Constraint;
import JaCoP.constraints.Not;
import JaCoP.constraints.Or;
import JaCoP.constraints.PrimitiveConstraint;
import JaCoP.constraints.XdivYeqZ;
import JaCoP.constraints.XeqY;
import JaCoP.constraints.XgtY;
import JaCoP.constraints.XgteqY;
import JaCoP.constraints.XltY;
import JaCoP.constraints.XlteqY;
import JaCoP.constraints.XmodYeqZ;
import JaCoP.constraints.XmulYeqZ;
import JaCoP.constraints.XneqY;
import JaCoP.constraints.XplusYeqZ;
import JaCoP.core.IntVar;
import JaCoP.core.Store;
import JaCoP.core.ValueEnumeration;
import JaCoP.core.Var;
import JaCoP.search.DepthFirstSearch;
import JaCoP.search.Search;
import JaCoP.search.SelectChoicePoint;
import JaCoP.search.SimpleSelect;
import JaCoP.search.SmallestDomain;

import edu.evlatra.csp.ConstraintSolver;
import edu.evlatra.csp.ConstraintSolverException;

import jason.asSemantics.Agent;
import jason.asSemantics.Unifier;
import jason.asSyntax.ASSyntax;
import jason.asSyntax.ArithExpr;
import jason.asSyntax.LogExpr;
import jason.asSyntax.LogicalFormula;
import jason.asSyntax.NumberTerm;
import jason.asSyntax.RelExpr;
import jason.asSyntax.Term;
import jason.asSyntax.parser.ParseException;

import java.util.HashMap;
import java.util.Iterator;

/**
 * An implementation of a constraint solver based on the Jacop library
 *
 * TODO: Implement missing methods
 *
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

    /** Resets the store and the variable and term maps. */
    private final void formulaToSAT(LogicalFormula formula){
        // A fresh store keeps constraints from an earlier formula out of the next search. This
        // must run before any conversion, because conversions impose on the store.
        store = new Store();
        variables = new HashMap<String,Var>();
        terms = new HashMap<Var,Term>();
    }

    /**
     * An arithmetic expression becomes an auxiliary variable holding its result; any other term
     * gets a variable of its own.
     */
    private final IntVar convertTerm(Term formula){
        if(formula.isArithExpr()){
            return this.convertArithExpr((ArithExpr)formula);
        }else{
            return createVar(formula);
        }
    }

    /**
     * Registers the variable in both maps so it is labelled and can be mapped back. A numeric
     * term's variable is named by its text.
     */
    private final IntVar createVar(Term term){
        Var var=null;
        if(term.isNumeric()){
            var = new IntVar(store,term.toString());
        }else if(term.isVar()){
        }
        terms.put(var,term);
        variables.put(var.id,(IntVar)var);

        return (IntVar) var;
    }


    /**
     * Atoms and variables are tied by equality to a "shadow" variable. Each converted subformula
     * is imposed here and also returned so an enclosing And, Or or Not can wrap it.
     */
    private final PrimitiveConstraint convertLogicalFormula(LogicalFormula formula) {
        IntVar var=null;
        IntVar shadowVar = null;
        Constraint c = null;
        if(formula.isVar()){
            var = this.createVar(formula);
            shadowVar = new IntVar(store,new StringBuilder().append("shadow").append(formula.toString()).toString());
            c = new XeqY(var,shadowVar);
        }else if(formula.isAtom() && formula.isGround()){
            var = this.createVar(formula);
            shadowVar = new IntVar(store,new StringBuilder().append("shadow").append(formula.toString()).toString());
            c = new XeqY(var,shadowVar);
        }else if(formula.isArithExpr()){
            throw new RuntimeException("Cannot resolve an arithmetic expression in place of a logical one");
        }else if(formula instanceof LogExpr){
            LogExpr e = ((LogExpr)formula);
            c = this.convertLogExpr(e);
        }else if(formula instanceof RelExpr){
            RelExpr e = ((RelExpr)formula);
            c = this.convertRelExpr(e);
        }else if(formula.isInternalAction()){
            throw new RuntimeException("Cannot determine the satisfiability of an internal action");
        }
        store.impose(c);
        return (PrimitiveConstraint)c;
    }

    private final PrimitiveConstraint convertLogExpr(LogExpr expr) {
        PrimitiveConstraint c=null;
        LogicalFormula lhs = expr.getLHS();
        LogicalFormula rhs = expr.getRHS();
        PrimitiveConstraint c1 = null;
        switch(expr.getOp()){
            // Negation is unary, so only the left side is converted.
            case not:c1 = this.convertLogicalFormula(lhs);
                c = new Not(c1);
                break;
            case and:
                PrimitiveConstraint c2 = null;
                c1 = this.convertLogicalFormula(lhs);
                c2 = this.convertLogicalFormula(rhs);
                c = new And(c1,c2);
                break;
            case or:
                c2 = null;
                c1 = this.convertLogicalFormula(lhs);
                c2 = this.convertLogicalFormula(rhs);
                c = new Or(c1,c2);
                break;
            default:throw new RuntimeException(new StringBuilder().append("Unidentified or unsupported operation").append(expr.getOp()).toString());

        }

        return (PrimitiveConstraint)c;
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
            default:throw new RuntimeException(new StringBuilder().append("Unidentified or unsupported operation").append(expr.getOp()).toString());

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
        IntVar z = new IntVar(store);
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
            default:throw new RuntimeException(new StringBuilder().append("Unidentified or unsupported operation").append(expr.getOp()).toString());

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
        SelectChoicePoint<Var> selectMaster = new SimpleSelect(variables.values().toArray(new Var[0]), new SmallestDomain(), null);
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
     * Not implemented yet; always returns null.
     *
     * @param formula
     *            The logical formula to be transformed
     * @return null
     * @throws ConstraintSolverException
     */
    @Override
    public Unifier findBestSolution(LogicalFormula formula) throws ConstraintSolverException {
        return null;
    }

    /**
     * Not implemented yet; always returns null.
     *
     * @param formula
     *            The logical formula to be transformed
     * @return null
     * @throws ConstraintSolverException
     */
    @Override
    public Iterator<Unifier> findAllSolutions(LogicalFormula formula) throws ConstraintSolverException {
        return null;
    }

    /**
     * Not implemented yet; always returns false.
     *
     * @param formula
     *            The formula to be tested
     * @param ag
     *            The agent that holds the set of preferences about the formula
     *            and possibly logic axioms
     * @return false
     * @throws ConstraintSolverException
     */
    @Override
    public boolean satisfiable(LogicalFormula formula, Agent ag) throws ConstraintSolverException {

        return false;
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
                val = new StringBuilder().append(valueEnumeration.nextElement()).toString();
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
