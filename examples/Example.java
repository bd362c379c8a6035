import java.util.Arrays;

import ixtedex.IxteDex;
import ixtedex.LSExpression;
import ixtedex.LSSolution;
import ixtedex.modeler.LSPModeler;
import ixtedex.modeler.LSPModule;

/**
 * Loads a module file, runs it with the program arguments that follow its path, then reads the
 * solver's solution. Run after the build:
 * java -Djava.library.path=target/native -cp target/classes examples/Example.java examples/plan.txt hi=7
 */
public class Example {
	public static void main(String[] args) {
		try (LSPModeler modeler = new LSPModeler()) {
			LSPModule module = modeler.loadModule(args[0]);
			module.run(Arrays.copyOfRange(args, 1, args.length));

			IxteDex solver = modeler.getSolver();
			LSSolution solution = solver.getSolution();
			LSExpression workers = module.getExpression("workers");
			System.out.println("workers: " + solution.getValue(workers));
			System.out.println("status: " + solution.getStatus());
			System.out.println("bound of the first objective: " + solution.getObjectiveBound(0));
		}
	}
}
