package ixtedex;

/**
 * States of the solver. The order is the native numbering.
 */
public enum LSState {
	Modeling,
	Running,
	Stopped
}
