/*
 * Stand-in for Cream's Variable: Cream is served by no package registry. Only IntVariable extends it.
 */
package jp.ac.kobe_u.cs.cream;

public abstract class Variable {
}
