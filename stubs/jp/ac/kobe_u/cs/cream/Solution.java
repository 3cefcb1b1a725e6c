/*
 * Stand-in for Cream's Solution: Cream is served by no package registry. It maps each variable of
 * the network to the value that the search gave it.
 */
package jp.ac.kobe_u.cs.cream;

import java.util.Map;

public class Solution {
	private final Map<Variable, Domain> domains;

	Solution(Map<Variable, Domain> domains) {
		this.domains = domains;
	}

	public Domain getDomain(Variable v) {
		return domains.get(v);
	}
}
