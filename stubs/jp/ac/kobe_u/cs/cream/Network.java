/*
 * Stand-in for Cream's Network: Cream is served by no package registry. The network is a JaCoP
 * store, and the variables made on it are kept in creation order for the search.
 */
package jp.ac.kobe_u.cs.cream;

import java.util.ArrayList;
import java.util.List;

import org.jacop.core.Store;

public class Network {
	final Store store = new Store();
	final List<IntVariable> variables = new ArrayList<IntVariable>();
}
