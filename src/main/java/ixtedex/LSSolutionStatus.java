package ixtedex;

/**
 * Status of a solution. The order is the native numbering.
 */
public enum LSSolutionStatus {
	Infeasible,
	Feasible,
	Optimal
}
