package ixtedex;

/**
 * Contains a solution of the problem.
 */
public class LSSolution {

	private final IxteDex ls;
	private final long solutionPtr;

	LSSolution(IxteDex ls, long solutionPtr) {
		this.ls = ls;
		this.solutionPtr = solutionPtr;
	}

	/**
	 * Lets a null expression through unchanged. For any other expression, the native solver
	 * pointer of its model must match this solution's, so an expression from another IxteDex
	 * environment fails with an Api error.
	 */
	void checkSameModel(LSExpression expr) {
		if ((expr != null) && (ls.solverPtr != expr.model.ls.solverPtr)) {
			throw new LSException(LSErrorCode.Api.ordinal(), "LSSolution",
					"checkSameModel",
					"The given element does not belong to the same IxteDex instance", -1);
		}
	}

	/**
	 * Returns the local environment related this solution object.
	 * 
	 * @return the associated local solver object. 
	 */
	public IxteDex getIxteDex() {
		ls.checkEnv();
		return ls;
	}

	/**
	 * Assigns an integer value to a modeler object in the solution.
	 * Same as {@link #setIntValue(LSExpression, long)}.
	 */
	public void setValue(LSExpression node, long value) {
		// Every public method calls checkEnv first, so using a solution of a deleted environment
		// throws instead of handing a dangling pointer to native code.
		ls.checkEnv();
		checkSameModel(node);
		EntryPoint.solutionSetIntValue(solutionPtr, node.exprId, value);
	}

	/**
	 * Assigns a double value to a modeler object in the solution.
	 * Same as {@link #setDoubleValue(LSExpression, double)}.
	 */
	public void setValue(LSExpression node, double value) {
		ls.checkEnv();
		checkSameModel(node);
		EntryPoint.solutionSetDoubleValue(solutionPtr, node.exprId, value);
	}

	/**
	 * Assigns an integer value to a modeler object in the solution.
	 */
	public void setIntValue(LSExpression node, long value) {
		ls.checkEnv();
		checkSameModel(node);
		EntryPoint.solutionSetIntValue(solutionPtr, node.exprId, value);
	}

	/**
	 * Assigns a double value to a modeler object in the solution.
	 */
	public void setDoubleValue(LSExpression node, double value) {
		ls.checkEnv();
		checkSameModel(node);
		EntryPoint.solutionSetDoubleValue(solutionPtr, node.exprId, value);
	}

	/**
	 * Return the integer value of a modeler expression in the solution.
	 * Same as {@link #getIntValue(LSExpression)}.
	 * 
	 * @param node
	 *            Modeler expression for which the value is retrieved
	 * @return a long value assigned to the modeler expression
	 */
	public long getValue(LSExpression node) {
		ls.checkEnv();
		checkSameModel(node);
		return EntryPoint.solutionIntValue(solutionPtr, node.exprId);
	}

	/**
	 * Return the double value of a modeler expression in the solution.
	 * 
	 * @param node
	 *            Modeler expression for which the value is retrieved
	 * @return a double value assigned to the modeler expression
	 */
	public double getDoubleValue(LSExpression node) {
		ls.checkEnv();
		checkSameModel(node);
		return EntryPoint.solutionDoubleValue(solutionPtr, node.exprId);
	}
	
	/**
	 * Return the long value of a modeler expression in the solution.
	 */
	public long getIntValue(LSExpression node) {
		ls.checkEnv();
		checkSameModel(node);
		return EntryPoint.solutionIntValue(solutionPtr, node.exprId);
	}

	/**
	 * Return the value of a collection in the solution 
	 */
	public LSCollection getCollectionValue(LSExpression node) {
		ls.checkEnv();
		checkSameModel(node);
		// The expression type is checked against the COLLECTION flag before the buffer is read.
		// LSCollection also gets the solution pointer and expression id, which LSArray does not.
		EntryPoint.checkExprType(ls.solverPtr, node.exprId,
				LSValueType.COLLECTION);
		return new LSCollection(ls, EntryPoint.solutionBufferValue(solutionPtr,
				node.exprId), solutionPtr, node.exprId);
	}

	/**
	 * Return the values of an array in the solution 
	 */
	public LSArray getArrayValue(LSExpression node) {
		ls.checkEnv();
		checkSameModel(node);
		// Same guard as for collections, with the ARRAY flag.
		EntryPoint.checkExprType(ls.solverPtr, node.exprId, LSValueType.ARRAY);
		return new LSArray(ls, EntryPoint.solutionBufferValue(solutionPtr,
				node.exprId));
	}

	/**
	 * Return true if a modeler expression is violated in the solution.
	 * 
	 * @return true if the related modeler expression is violated 
	 */
	public boolean isViolated(LSExpression node) {
		ls.checkEnv();
		checkSameModel(node);
		return EntryPoint.solutionIsViolated(solutionPtr, node.exprId);
	}

	/**
	 * Return true if a modeler expression is undefined in the solution.
	 * 
	 * @param node
	 *            the modeler expression for which undefinedness is to test
	 * @return true if the modeler expression is undefined
	 */
	public boolean isUndefined(LSExpression node) {
		ls.checkEnv();
		checkSameModel(node);
		return EntryPoint.solutionIsUndefined(solutionPtr, node.exprId);
	}

	/**
	 * Return the status of a Solution object.
	 */
	public LSSolutionStatus getStatus() {
		ls.checkEnv();
		int statusId = EntryPoint.solutionStatus(solutionPtr);
		// The native status id is used as an index into values(), so the declaration order of
		// LSSolutionStatus must match the native numbering.
		return LSSolutionStatus.values()[statusId];
	}

	/**
	 * Return objective bound of a Solution object. 
	 * Same as {@link #getIntObjectiveBound(int)}.
	 * 
	 * @param i the index of the objective
	 */

	public long getObjectiveBound(int i) {
		ls.checkEnv();
		// Same native call as getIntObjectiveBound. The index i is not checked on the Java side.
		return EntryPoint.solutionIntObjectiveBound(solutionPtr, i);
	}

	/**
	 * Return objective bound of a Solution object, assumed to have integer values. 
	 * 
	 * @param i the index of the objective
	 * @return a long value representing the bound of the objective
	 * 
	 */
	  public long getIntObjectiveBound(int i) {
		ls.checkEnv();
		return EntryPoint.solutionIntObjectiveBound(solutionPtr, i);
	  } 

	/**
	 * Return objective bound of a Solution object, considering double values. 
	 * 
	 * @param i the index of the objective
	 * @return a double value representing the bound of the objective
	 * 
	 */
	  public double getDoubleObjectiveBound(int i) {
		ls.checkEnv();
		return EntryPoint.solutionDoubleObjectiveBound(solutionPtr, i);
	  } 
	
	  
	/**
	 * Clear the solution and remove all its saved values.
	 */
	public void clear() {
		ls.checkEnv();
		EntryPoint.solutionClear(solutionPtr);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((ls == null) ? 0 : ls.hashCode());
		// Folds the 64-bit pointer into an int by XOR-ing its high and low halves.
		result = prime * result + (int) (solutionPtr ^ (solutionPtr >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof LSSolution)) {
			return false;
		}
		// Equality uses the same two fields as hashCode: the environment and the native solution
		// pointer.
		return ((LSSolution) obj).ls.equals(ls)
				&& ((LSSolution) obj).solutionPtr == solutionPtr;
	}
}
