/*
 * Checks the solver environment end to end: its state before and after close, solving and logging,
 * callbacks and stopping, phases, and calls refused while running. It also covers saving and
 * reloading an environment, and reading and writing solution values. Tests either load MODEL
 * straight into an environment or run it through a modeler's module, which also solves it.
 */
package ixtedex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixtedex.modeler.LSPModeler;
import ixtedex.modeler.LSPModule;

class IxteDexTest {
	/**
	 * Five expressions and one objective, as the solve log confirms; the solve sets x to 9, its
	 * upper bound, and keeps f at its start value 1.5.
	 */
	static final String MODEL = "bool b\nint x 1 9\nfloat f 0.5 2.5 = 1.5\nlist l 4\narray a b x\nmaximize x\n";

	@TempDir
	Path dir;

	/** An environment that holds MODEL, not solved yet. */
	IxteDex load() throws IOException {
		Path file = Files.writeString(dir.resolve("model.txt"), MODEL);
		IxteDex ls = new IxteDex();
		// Silences the log before loading, so only what a test itself installs is written.
		ls.getParam().setLogWriter(null);
		ls.loadEnvironment(file.toString());
		return ls;
	}

	/** A modeler whose solver holds MODEL, solved once by the module's run. */
	LSPModule run(LSPModeler modeler) throws IOException {
		modeler.setStdOut(null);
		modeler.getSolver().getParam().setLogWriter(null);
		LSPModule module = modeler.loadModule(Files.writeString(dir.resolve("m.txt"), MODEL).toString());
		module.run();
		return module;
	}

	@Test
	void environmentStartsPrintsAndRefusesCallsOnceClosed() {
		IxteDex ls = new IxteDex();
		assertEquals(LSState.Modeling, ls.getState());
		// A fresh environment prints as the empty string.
		assertEquals("", ls.toString());
		ls.close();
		assertThrows(LSException.class, ls::getState);
		assertThrows(LSException.class, ls::toString);
		assertThrows(LSException.class, ls::solve);
		// delete after close raises nothing, unlike every other call above.
		ls.delete();
	}

	@Test
	void solveGivesOutcomeAndLog() throws IOException {
		try (IxteDex ls = load()) {
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			ls.getParam().setLogWriter(new PrintStream(log, true));
			// Before any solve, the solution reads as Infeasible.
			assertEquals(LSSolutionStatus.Infeasible, ls.getSolution().getStatus());
			ls.solve();
			assertEquals(LSState.Stopped, ls.getState());
			assertEquals(LSSolutionStatus.Optimal, ls.getSolution().getStatus());
			assertNotNull(ls.getStatistics());
			assertEquals("Model: 5 expressions, 1 objectives\nStatus: Optimal\n", log.toString());
			int size = log.size();
			// After the writer is set to null, a second solve adds no bytes to the old stream.
			ls.getParam().setLogWriter(null);
			ls.solve();
			assertEquals(size, log.size());
		}
	}

	@Test
	void callbacksListenAndStopTheSolve() throws IOException {
		try (IxteDex ls = load()) {
			List<String> heard = new ArrayList<>();
			LSCallback listener = (solver, type) -> {
				assertSame(ls, solver);
				heard.add(type + " " + solver.getState());
			};
			LSCallback stopper = (solver, type) -> solver.stop();
			ls.addCallback(LSCallbackType.PhaseStarted, listener);
			ls.addCallback(LSCallbackType.PhaseEnded, listener);
			ls.createPhase();
			ls.createPhase();
			ls.solve();
			// Each of the two phases fires a start and then an end event, and the solver reports
			// Running inside the callback.
			assertEquals(List.of("PhaseStarted Running", "PhaseEnded Running", "PhaseStarted Running",
					"PhaseEnded Running"), heard);

			heard.clear();
			ls.addCallback(LSCallbackType.PhaseStarted, stopper);
			// removeCallback returns true for a registered pair, then false once it is gone.
			assertTrue(ls.removeCallback(LSCallbackType.PhaseEnded, listener));
			assertFalse(ls.removeCallback(LSCallbackType.PhaseEnded, listener));
			// The listener was registered first and still hears the first PhaseStarted; the
			// stopper then halts the solve, so the second phase never starts.
			ls.solve();
			assertEquals(List.of("PhaseStarted Running"), heard);
			// each solve starts unstopped
			ls.removeCallback(LSCallbackType.PhaseStarted, stopper);
			ls.solve();
			// The 1 entry from the stopped solve plus 2 PhaseStarted entries from two phases gives
			// 3; a stop carried over from the last solve would give 1.
			assertEquals(3, heard.size());
		}
	}

	@Test
	void phases() {
		try (IxteDex ls = new IxteDex()) {
			assertEquals(0, ls.getNbPhases());
			// Valid indexes run from 0 to getNbPhases() - 1; anything else raises.
			assertThrows(LSException.class, () -> ls.getPhase(0));
			assertNotNull(ls.createPhase());
			ls.createPhase();
			assertEquals(2, ls.getNbPhases());
			assertNotNull(ls.getPhase(1));
			assertThrows(LSException.class, () -> ls.getPhase(2));
		}
	}

	@Test
	void noCallWhileRunningThatNeedsAStoppedSolver() throws IOException {
		try (IxteDex ls = load()) {
			assertNotNull(ls.computeInconsistency());
			List<Class<?>> raised = new ArrayList<>();
			ls.addCallback(LSCallbackType.PhaseStarted, (solver, type) -> {
				raised.add(assertThrows(LSException.class, solver::solve).getClass());
				raised.add(assertThrows(LSException.class, solver::computeInconsistency).getClass());
			});
			ls.solve();
			// Two entries means the callback ran once and both calls raised while running.
			assertEquals(2, raised.size());
		}
	}

	@Test
	void savedEnvironmentLoadsIntoANewOne() throws IOException {
		try (IxteDex ls = load(); IxteDex copy = new IxteDex()) {
			ls.solve();
			String file = dir.resolve("saved.txt").toString();
			ls.saveEnvironment(file);
			copy.getParam().setLogWriter(null);
			copy.loadEnvironment(file);
			assertEquals(ls.toString(), copy.toString());
			assertEquals(LSSolutionStatus.Optimal, copy.getSolution().getStatus());
			// The copy restores the solved status and the objective bound of 9 as well as the
			// model text.
			assertEquals(9, copy.getSolution().getObjectiveBound(0));
			// A missing file, a missing directory and a rejected line each raise LSException.
			assertThrows(LSException.class, () -> copy.loadEnvironment(dir.resolve("none.txt").toString()));
			assertThrows(LSException.class, () -> copy.saveEnvironment(dir.resolve("no/such.txt").toString()));
			String bad = Files.writeString(dir.resolve("bad.txt"), "int e0 1\n").toString();
			assertThrows(LSException.class, () -> copy.loadEnvironment(bad));
		}
	}

	@Test
	void solutionReadsAndWritesValues() throws IOException {
		// The second modeler only supplies an expression from another model.
		try (LSPModeler modeler = new LSPModeler(); LSPModeler other = new LSPModeler()) {
			LSPModule module = run(modeler);
			LSSolution solution = modeler.getSolver().getSolution();
			LSExpression b = module.getExpression("b"), x = module.getExpression("x"),
					f = module.getExpression("f"), l = module.getExpression("l"), a = module.getExpression("a");
			assertEquals(0, solution.getValue(b));
			assertEquals(9, solution.getIntValue(x));
			assertEquals(1.5, solution.getDoubleValue(f));
			assertEquals(LSSolutionStatus.Optimal, solution.getStatus());
			assertNotNull(solution.getCollectionValue(l));
			assertNotNull(solution.getArrayValue(a));
			// Each typed accessor rejects an expression of another kind: array as collection, int
			// as array, float as int, double setter on int, list as double.
			assertThrows(LSException.class, () -> solution.getCollectionValue(a));
			assertThrows(LSException.class, () -> solution.getArrayValue(x));
			assertThrows(LSException.class, () -> solution.getIntValue(f));
			assertThrows(LSException.class, () -> solution.setDoubleValue(x, 1));
			assertThrows(LSException.class, () -> solution.getDoubleValue(l));

			// Moving x off its optimum of 9 lowers the status to Feasible.
			solution.setValue(x, 4);
			solution.setValue(f, 2.0);
			assertEquals(4, solution.getValue(x));
			assertEquals(2.0, solution.getDoubleValue(f));
			assertEquals(LSSolutionStatus.Feasible, solution.getStatus());
			// 3 is out of range for a bool, so b is violated, and so is the array a that contains
			// b, which makes the status Infeasible.
			solution.setIntValue(b, 3);
			assertTrue(solution.isViolated(b));
			assertTrue(solution.isViolated(a));
			assertFalse(solution.isViolated(x));
			assertEquals(LSSolutionStatus.Infeasible, solution.getStatus());
			// 3.0 lies above f's upper bound of 2.5.
			solution.setDoubleValue(f, 3.0);
			assertTrue(solution.isViolated(f));

			// clear leaves values undefined and drops violations, and the status reads Infeasible.
			solution.clear();
			assertTrue(solution.isUndefined(x));
			assertTrue(solution.isUndefined(a));
			assertFalse(solution.isViolated(b));
			assertEquals(LSSolutionStatus.Infeasible, solution.getStatus());

			// The bound from the solve survives clear; index 1 raises because MODEL has only one
			// objective.
			assertEquals(9, solution.getIntObjectiveBound(0));
			assertEquals(9.0, solution.getDoubleObjectiveBound(0));
			assertThrows(LSException.class, () -> solution.getObjectiveBound(1));
			LSExpression foreign = run(other).getExpression("x");
			// An expression from another modeler's model is rejected.
			assertThrows(LSException.class, () -> solution.getValue(foreign));
		}
	}
}
