/*
 * Stand-in for Cream's IntVariable: Cream is served by no package registry. Each variable is a JaCoP
 * IntVar in its network's store; a relation imposes a JaCoP constraint at once, and arithmetic
 * returns a new variable bound to the result.
 */
package jp.ac.kobe_u.cs.cream;

import org.jacop.constraints.PrimitiveConstraint;
import org.jacop.constraints.XeqY;
import org.jacop.constraints.XgtY;
import org.jacop.constraints.XgteqY;
import org.jacop.constraints.XltY;
import org.jacop.constraints.XlteqY;
import org.jacop.constraints.XmulYeqZ;
import org.jacop.constraints.XneqY;
import org.jacop.constraints.XplusYeqZ;
import org.jacop.core.IntDomain;
import org.jacop.core.IntVar;

public class IntVariable extends Variable {
	private final Network network;
	final IntVar var;

	/** A constant. */
	public IntVariable(Network network, int value) {
		this(network, new IntVar(network.store, value, value));
	}

	/** A variable over all integers that JaCoP allows, printed as its name. */
	public IntVariable(Network network, String name) {
		this(network, new IntVar(network.store, name, IntDomain.MinInt, IntDomain.MaxInt));
	}

	private IntVariable(Network network, IntVar var) {
		this.network = network;
		this.var = var;
		network.variables.add(this);
	}

	public void gt(IntVariable v) { network.store.impose(new XgtY(var, v.var)); }

	public void ge(IntVariable v) { network.store.impose(new XgteqY(var, v.var)); }

	public void lt(IntVariable v) { network.store.impose(new XltY(var, v.var)); }

	public void le(IntVariable v) { network.store.impose(new XlteqY(var, v.var)); }

	public void equals(IntVariable v) { network.store.impose(new XeqY(var, v.var)); }

	public void notEquals(IntVariable v) { network.store.impose(new XneqY(var, v.var)); }

	public IntVariable add(IntVariable v) {
		IntVariable sum = result();
		network.store.impose(new XplusYeqZ(var, v.var, sum.var));
		return sum;
	}

	/** Posted as result + v = this. */
	public IntVariable subtract(IntVariable v) {
		IntVariable difference = result();
		network.store.impose(new XplusYeqZ(difference.var, v.var, var));
		return difference;
	}

	public IntVariable multiply(IntVariable v) {
		IntVariable product = result();
		network.store.impose(new XmulYeqZ(var, v.var, product.var));
		return product;
	}

	private IntVariable result() {
		return new IntVariable(network, new IntVar(network.store, IntDomain.MinInt, IntDomain.MaxInt));
	}

	@Override
	public String toString() {
		return var.id();
	}
}
