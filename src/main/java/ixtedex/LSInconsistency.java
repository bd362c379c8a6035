package ixtedex;

/**
 * An inconsistency of a model.
 */
public class LSInconsistency {
	private final LSModel model;

	LSInconsistency(LSModel model) {
		this.model = model;
	}
}
