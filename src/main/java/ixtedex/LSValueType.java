/*
 * Holds value types as integer bit flags, each a distinct power of two from 1 to 64.
 */
package ixtedex;

/**
 * Value types as bit flags.
 */
class LSValueType {
	static final int BOOL = 1;
	static final int INT = 2;
	static final int DOUBLE = 4;
	static final int ARRAY = 8;
	static final int COLLECTION = 16;
	static final int FUNCTION = 32;
	static final int RANGE = 64;
		
	private LSValueType(){
		
	}
}
