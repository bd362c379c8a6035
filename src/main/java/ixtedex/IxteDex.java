package ixtedex;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * IxteDex environment.
 */
public class IxteDex implements AutoCloseable {
	/**
	 * Keeps the callback, its type and its native hook together so removeCallback can find the
	 * hook to unregister.
	 */
	private static class LSCallbackInfos {
		LSCallback callback;
		LSCallbackType type;
		long hook;

		public LSCallbackInfos(LSCallback callback, LSCallbackType type,
				long hook) {
			this.callback = callback;
			this.type = type;
			this.hook = hook;
		}
	};

	final List<LSCallbackInfos> callbacks = new ArrayList<>();
	final List<Long> hooks = new ArrayList<>();
	/**
	 * 0 marks a deleted or detached environment; checkEnv rejects every call while it is 0.
	 */
	long solverPtr = 0;
	/**
	 * True only when this object created the native solver. Only then does internalDelete free it,
	 * and only then does delete accept the call.
	 */
	private boolean attached;
	private LSModel model;
	private LSSolution solution;
	private LSParam param;
	private LSStatistics statistics;

	void checkEnv() {
		if (solverPtr == 0) {
			throw new LSException(LSErrorCode.Api.ordinal(), "IxteDex",
					"checkEnv",
					"Cannot call this method on a deleted environment", -1);
		}
	}

	/** Create an empty IxteDex environment. */
	public IxteDex() {
		this(EntryPoint.createSolver(), true);
	}

	/**
	 * Creates a {@link ixtedex.IxteDex} object from an existing native solver pointer, without owning it.
	 * @param solverPtr the pointer on local solver environment
	 */
	protected IxteDex(long solverPtr) {

		this(solverPtr, false);
	}

	private IxteDex(long solverPtr, boolean attached) {
		this.solverPtr = solverPtr;
		this.attached = attached;
		// getParam runs checkEnv, so building this object from a zero pointer throws here.
		getParam().setLogWriter(System.out);
	}

	/**
	 * If the environment is still valid, delete it.
	 * 
	 * @see IxteDex#delete()
	 */
	@Override
	protected void finalize() throws Throwable {
		internalDelete();
		super.finalize();
	}

	/**
	 * The pointer is zeroed before deleteSolver, so a second call, for example close followed by
	 * finalize, does not free the solver twice. Hooks are freed even when the solver is not owned.
	 */
	private void internalDelete() {
		if (solverPtr != 0 && attached) {
			long ixteDexPtr = solverPtr;
			solverPtr = 0;
			EntryPoint.deleteSolver(ixteDexPtr);
		}
		if (hooks != null) {
			for (Long hook : hooks) {
				EntryPoint.deleteNativeHook(hook);
			}
			hooks.clear();
		}
	}

	
	/**
	 * After detach the environment counts as deleted for checkEnv. Finalization will not free the
	 * native solver.
	 */
	protected void detach(){
		solverPtr = 0;
		this.attached = false;
	}
	
	/**
	 * Deletes the environment from memory.
	 */
	public void delete() {
		if (!attached) {
			throw new LSException(LSErrorCode.Api.ordinal(), "IxteDex",
					"delete",
					"Cannot delete this environment because it is attached to a modeler environment.", -1);
		}
		internalDelete();
	}

	/**
	 * Closes the solver by calling the delete method.
	 */
	@Override
	public void close() {
		delete();
	}

	/**
	 * @return the current state of the solver
	 */
	public LSState getState() {
		checkEnv();
		int stateId = EntryPoint.state(solverPtr);
		return LSState.values()[stateId];
	}

	/**
	 * @return the model of the local solver environment
	 */
	public LSModel getModel() {
		checkEnv();
		// getModel, getParam, getSolution and getStatistics create their wrapper once and return
		// the same object on every later call.
		if (model == null) {
			model = new LSModel(this);
		}
		return model;
	}

	/**
	 * @return the parameters of the solver containing the various general options. 
	 */
	public LSParam getParam() {
		checkEnv();
		if (param == null) {
			param = new LSParam(this);
		}
		return param;
	}

	/**
	 * Run the solve procedure of the solver.
	 * The best solution found can be obtained afterwards by calling the method getSolution.
	 */
	public void solve() {
		checkEnv();
		EntryPoint.solve(solverPtr);
	}

	/**
	 * Computes an inconsistency of the current model.
	 */
	public LSInconsistency computeInconsistency() {
		checkEnv();
		EntryPoint.computeIIS(solverPtr);
		return new LSInconsistency(getModel());
	}

	/**
	 * Stop processing current problem. If a resolution is running, a call to the
     * {@link #solve()} method will terminate as soon as possible
     */
	public void stop() {
		checkEnv();
		EntryPoint.stop(solverPtr);
	}

	/**
	 * Create a new phase object for current solver.
	 * 
	 * @return a new phase
	 */
	public LSPhase createPhase() {
		checkEnv();
		return new LSPhase(this, EntryPoint.addPhase(solverPtr));
	}

	/**
	 * Get a phase based on its index in solver.
	 * 
	 * @param index the index of the phase
	 */
	public LSPhase getPhase(int index) {
		checkEnv();
		long phasePtr = EntryPoint.phase(solverPtr, index);
		return new LSPhase(this, phasePtr);
	}

	/**
	 * Get the number of phases defined in the solver
	 * 
	 * @return an integer giving the number of phases
	 */
	public int getNbPhases() {
		checkEnv();
		return EntryPoint.nbPhases(solverPtr);
	}

	/**
	 * Recover the best solution associated to the problem resolution
	 * 
	 * @return a solution object
     */
	public LSSolution getSolution() {
		checkEnv();
		if (solution == null) {
			solution = new LSSolution(this, EntryPoint.bestSolution(solverPtr));
		}
		return solution;
	}

	/**
	 * Recover the statistics associated to the problem resolution
	 * 
	 * @return Statistics of the solve method progress
	 */
	public LSStatistics getStatistics() {
		checkEnv();
		if (statistics == null) {
			statistics = new LSStatistics(this);
		}
		return statistics;
	}

	/**
	 * Internal dump of the solver.
	 */
	@Override
	public String toString() {
		checkEnv();
		return EntryPoint.decodeString(EntryPoint.toString(solverPtr));
	}

	/**
	 * save an image of solver's state in a file
	 * 
	 * @param filename name of file in which to save the environment
	 */
	public void saveEnvironment(String filename) {
		checkEnv();
		EntryPoint.saveEnvironment(solverPtr, EntryPoint.encodeStringNoNull(filename));
	}

   /**
    * load an image from a file.
    * 
    * @param filename name of file containing a solver image
    */
	public void loadEnvironment(String filename) {
		checkEnv();
		EntryPoint.loadEnvironment(solverPtr, EntryPoint.encodeStringNoNull(filename));
	}

	/**
     * Adds a new listener {@link LSCallback} to the solver for the chosen
     * {@link LSCallbackType}. Several listeners can be added to the same
     * solver.
	 * 
	 * @param type callback type
	 * @param callback callback function {@link ixtedex.LSCallback}
	 */
	public void addCallback(final LSCallbackType type, final LSCallback callback) {
		checkEnv();
		Objects.requireNonNull(callback);
		// The native hook wraps the Java callback. It is recorded in hooks so it is freed when the
		// environment is deleted.
		long hook = EntryPoint.createNativeCallbackHook(new EntryPoint.NativeCallbackHook() {

			@Override
			public void call() {
				callback.callback(IxteDex.this, type);
			}
		});
		EntryPoint.addCallback(solverPtr, type.ordinal(), hook);
		callbacks.add(new LSCallbackInfos(callback, type, hook));
		hooks.add(hook);
	}

	/**
     * Removes all matching occurrences of the given {@link LSCallback}
     * function and type from the callback list. Returns <code>true</code> if
     * the callback was removed.
	 * 
	 * @param type callback type
	 * @param callback callback function {@link ixtedex.LSCallback}
	 */
	public boolean removeCallback(LSCallbackType type, LSCallback callback) {
		checkEnv();
		int removedCount = 0;
		Iterator<LSCallbackInfos> it = callbacks.iterator();
		while (it.hasNext()) {
			LSCallbackInfos infos = it.next();
			// Callbacks are matched by reference, not by equals. The removed native hook stays in
			// hooks until the environment is deleted.
			if (infos.callback == callback && infos.type == type) {
				it.remove();
				EntryPoint.removeCallback(solverPtr, type.ordinal(), infos.hook);
				removedCount++;
			}
		}
		return removedCount > 0;
	}

	@Override
	public int hashCode() {
		final int prime = 89;
		int result = 3;
		// Identity rests only on the native pointer, which becomes 0 after deletion or detach, so
		// the hash changes then.
		result = prime * result + (int) (solverPtr ^ (solverPtr >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof IxteDex)) {
			return false;
		}
		return ((IxteDex) obj).solverPtr == solverPtr;
	}
}
