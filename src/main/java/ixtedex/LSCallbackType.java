package ixtedex;

/**
 * Events of the solve that a {@link LSCallback} can listen to.
 */
public enum LSCallbackType {
	PhaseStarted,
	PhaseEnded
}
