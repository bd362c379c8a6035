package ixtedex;

/**
 * A phase of the solve.
 */
public class LSPhase {
	private final IxteDex ls;
	private final long phasePtr;

	LSPhase(IxteDex ls, long phasePtr) {
		this.ls = ls;
		this.phasePtr = phasePtr;
	}
}
