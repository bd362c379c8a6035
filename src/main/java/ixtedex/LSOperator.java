package ixtedex;

/**
 * IxteDex expressions operators.
 * See Reference doc for details of each operator.
 */
public enum LSOperator {
	/**
	 * Constant boolean expression. The argument is the boolean value.
	 */
	Bool,
	/**
	 * Constant floating-point expression. The argument is the floating-point value.
	 */
	Float,
	/**
	 * Constant integer expression. The argument is the integer value.
	 */
	Const,
	/**
	 * Summation of arbitrary expressions. The expression can have multiple arguments. Arguments order is not significant.
	 */
	Sum,
	/**
	 * Subtraction between two expressions. The expression has two arguments. Arguments order is significant.
	 */
	Sub,
	/**
	 * Product between two expressions. The expression has two arguments. Arguments order is not significant.
	 */
	Prod,
	/**
	 * Maximum of arbitrary expressions. The expression can have multiple arguments. Arguments order is not significant.
	 */
	Max,
	/**
	 * Minimum of arbitrary expressions. The expression can have multiple arguments. Arguments order is not significant.
	 */
	Min,
	/**
	 * Equality between two expressions. The expression has two arguments. Arguments order is not significant.
	 */
	Eq,
	/**
	 * Difference between two expressions. The expression has two arguments. Arguments order is not significant.
	 */
	Neq,
	/**
	 * Greater or equal comparison between two expressions. The expression has two arguments. Arguments order is significant.
	 */
	Geq,
	/**
	 * Lower or equal comparison between two expressions. The expression has two arguments. Arguments order is significant.
	 */
	Leq,
	/**
	 * Strictly greater comparison between two expressions. The expression has two arguments. Arguments order is significant.
	 */
	Gt,
	/**
	 * Strictly lower comparison between two expressions. The expression has two arguments. Arguments order is significant.
	 */
	Lt,
	/**
	 * Ternary conditional statement. The expression has three arguments. The first one is the test condition. If true,
	 * this expression is equal to the second argument, else it is equal to the third argument. This corresponds to {@code test ? a:b}
	 * in java.
	 */
	If,
	/**
	 * Boolean negation. The expression has one argument.
	 */
	Not,
	/**
	 * Boolean conjunction. The expression has two arguments. Arguments order is not significant.
	 */
	And,
	/**
	 * Boolean or. The expression has two arguments. Arguments order is not significant.
	 */
	Or,
	/**
	 * Boolean exclusive or. The expression has two arguments. Arguments order is not significant.
	 */
	Xor,
	/**
	 * Absolute value. It is a unary operator and the argument can be an integer or floating-point.
	 */
	Abs,
	/**
	 * Euclidean distance between points.
	 */
	Dist,
	/**
	 * Euclidean division of two expressions. The expression has two arguments. Arguments order is significant.
	 */
	Div,
	/**
	 * Euclidean modulo of two expressions. The expression has two arguments. Arguments order is significant.
	 */
	Mod,
	/**
	 * Array of expressions.
	 */
	Array,
	/**
	 * Selection of a value in an array. At least two arguments (the array to select on and one index).
	 */
	At,
	/**
	 * Scalar product of two arrays.
	 */
	Scalar,
	/**
	 * Ceiling function, rounding to the integer value towards +infinity. It is a unary operator with a floating-point argument.
	 */
	Ceil,
	/**
	 * Floor function, rounding to the integer value towards -infinity. It is a unary operator with a floating-point argument.
	 */
	Floor,
	/**
	 * Rounding to the nearest integer value. It is a unary operator with a floating-point argument.
	 */
	Round,
	/**
	 * Square root function. It is a unary operator with a floating-point argument.
	 */
	Sqrt,
	/**
	 * Natural logarithm function. It is a unary operator with a floating-point argument.
	 */
	Log,
	/**
	 * Exponential function. It is a unary operator with a floating-point argument.
	 */
	Exp,
	/**
	 * Power operator. Two arguments.
	 */
	Pow,
	/**
	 * Cosine function. It is a unary operator with a floating-point argument.
	 */
	Cos,
	/**
	 * Sine function. It is a unary operator with a floating-point argument.
	 */
	Sin,
	/**
	 * Tangent function. It is a unary operator with a floating-point argument.
	 */
	Tan,
	/**
	 * Cast an expression to an integer.
	 */
	Int,
	/**
	 * Piecewise linear function.
	 */
	Piecewise,
	/**
	 * List of expressions.
	 */
	List,
	/**
	 * Count operator.
	 */
	Count,
	/**
	 * First index of occurrence of an expression in an array, otherwise -1.
	 */
	IndexOf,
	/**
	 * Partition of collections.
	 */
	Partition,
	/**
	 * Disjoint collections.
	 */
	Disjoint,
	/**
	 * External function.
	 */
	ExternalFunction,
	/**
	 * Call of a function.
	 */
	Call,
	/**
	 * Lambda function.
	 */
	LambdaFunction,
	/**
	 * Argument of a lambda function.
	 */
	Argument,
	/**
	 * Range of values.
	 */
	Range,
	/**
	 * Contains operator. The operator takes a collection and an element as
	 * arguments. The result is true if the collection contains the element.
	 */
	Contains,
	/**
	 * Set of expressions.
	 */
	Set,
	/**
	 * Deprecated operator.
	 */
	Deprecated,
	/**
	 * Cover operator.
	 */
	Cover,
	/**
	 * Find operator.
	 */
	Find,
    /**
     * Sort operator.
     */
    Sort;
	
	
}
