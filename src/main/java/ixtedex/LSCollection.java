/*
 * Holds the buffer read for one collection value, with the solution handle and the expression
 * index it came from.
 */
package ixtedex;

import java.nio.ByteBuffer;

/**
 * Value of a collection in a solution.
 */
public class LSCollection {
	private final IxteDex ls;
	private final ByteBuffer buffer;
	private final long solutionPtr;
	private final int exprId;

	LSCollection(IxteDex ls, ByteBuffer buffer, long solutionPtr, int exprId) {
		this.ls = ls;
		this.buffer = buffer;
		this.solutionPtr = solutionPtr;
		this.exprId = exprId;
	}
}
