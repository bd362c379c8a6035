package ixtedex;

/**
 * Statistics of the solve.
 */
public class LSStatistics {
	private final IxteDex ls;

	LSStatistics(IxteDex ls) {
		this.ls = ls;
	}
}
