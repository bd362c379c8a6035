package ixtedex;

/**
 * An expression of a model, known by its index.
 */
public class LSExpression {
	final LSModel model;
	final int exprId;

	LSExpression(LSModel model, int exprId) {
		this.model = model;
		this.exprId = exprId;
	}

	/**
	 * @return the index of the expression in its model
	 */
	public int getIndex() {
		return exprId;
	}

	/**
	 * @return the model of the expression
	 */
	public LSModel getModel() {
		return model;
	}
}
