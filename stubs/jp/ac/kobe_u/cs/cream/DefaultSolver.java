/*
 * Stand-in for Cream's DefaultSolver: Cream is served by no package registry. It hands the search on
 * to JaCoP: a depth-first search over the network's store that labels every variable in creation
 * order, smallest value first. The search runs in a daemon thread and waits at each solution until
 * waitNext asks for the next one or stop ends it.
 */
package jp.ac.kobe_u.cs.cream;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.jacop.core.IntVar;
import org.jacop.search.DepthFirstSearch;
import org.jacop.search.IndomainMin;
import org.jacop.search.Search;
import org.jacop.search.SelectChoicePoint;
import org.jacop.search.SimpleSelect;
import org.jacop.search.SimpleSolutionListener;

public class DefaultSolver extends Solver {
	/** Put after the last solution, when the search has ended. */
	private static final Object END = new Object();

	private final Network network;
	/** Solutions from the search thread, then END. */
	private final BlockingQueue<Object> found = new LinkedBlockingQueue<Object>();
	/** Answers to the search thread waiting at a solution: true goes on, false ends the search. */
	private final BlockingQueue<Boolean> goOn = new LinkedBlockingQueue<Boolean>();
	private boolean waiting;
	private boolean ended;
	private Solution solution;

	/** Every caller passes -1 as option; this stand-in has no use for it. */
	public DefaultSolver(Network network, int option) {
		this.network = network;
	}

	@Override
	public void start() {
		Thread search = new Thread(new Runnable() {
			public void run() {
				search();
			}
		}, "cream-stand-in-search");
		search.setDaemon(true);
		search.start();
	}

	private void search() {
		try {
			DepthFirstSearch<IntVar> dfs = new DepthFirstSearch<IntVar>();
			dfs.setPrintInfo(false);
			dfs.setSolutionListener(new SimpleSolutionListener<IntVar>() {
				@Override
				public boolean executeAfterSolution(Search<IntVar> search, SelectChoicePoint<IntVar> select) {
					Map<Variable, Domain> domains = new HashMap<Variable, Domain>();
					for (IntVariable v : network.variables)
						domains.put(v, new Domain(v.var.value()));
					found.add(new Solution(domains));
					try {
						return !goOn.take();
					} catch (InterruptedException e) {
						return true;
					}
				}
			});
			IntVar[] vars = new IntVar[network.variables.size()];
			for (int i = 0; i < vars.length; i++)
				vars[i] = network.variables.get(i).var;
			dfs.labeling(network.store, new SimpleSelect<IntVar>(vars, null, new IndomainMin<IntVar>()));
		} finally {
			found.add(END);
		}
	}

	@Override
	public boolean waitNext() {
		if (ended)
			return false;
		if (waiting)
			goOn.add(true);
		try {
			Object next = found.take();
			waiting = next != END;
			ended = !waiting;
			solution = waiting ? (Solution) next : null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			ended = true;
		}
		return !ended;
	}

	@Override
	public Solution getSolution() {
		return solution;
	}

	@Override
	public void stop() {
		ended = true;
		goOn.add(false);
	}
}
