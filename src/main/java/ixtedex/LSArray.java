package ixtedex;

import java.nio.ByteBuffer;

/**
 * Values of an array in a solution.
 */
public class LSArray {
	private final IxteDex ls;
	private final ByteBuffer buffer;

	LSArray(IxteDex ls, ByteBuffer buffer) {
		this.ls = ls;
		this.buffer = buffer;
	}
}
