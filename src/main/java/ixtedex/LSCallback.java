package ixtedex;

/**
 * Listener of the solve, added with {@link IxteDex#addCallback(LSCallbackType, LSCallback)}.
 */
public interface LSCallback {
	void callback(IxteDex solver, LSCallbackType type);
}
