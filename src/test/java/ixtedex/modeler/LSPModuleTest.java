/*
 * Runs modules through a modeler whose output and errors are captured in byte streams. It checks
 * loading and running module files, typed command-line arguments, silencing with null streams,
 * module symbols of each type, and bounds given by symbols. Each test writes its module lines to a
 * fresh file, runs the module, and compares the printed declarations, the error lines and the
 * solver's solution.
 */
package ixtedex.modeler;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ixtedex.LSException;
import ixtedex.LSExpression;
import ixtedex.LSSolution;
import ixtedex.LSSolutionStatus;

class LSPModuleTest {
  @TempDir
  Path dir;
  /**
   * Shared by every modeler a test creates, so two modelers in one test write to the same streams.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();

  /**
   * Silences the solver log and captures the modeler's output and errors.
   */
  private LSPModeler modeler() {
    LSPModeler m = new LSPModeler();
    m.getSolver().getParam().setLogWriter(null);
    m.setStdOut(new PrintStream(out, true));
    m.setStdErr(new PrintStream(err, true));
    return m;
  }

  private LSPModule load(LSPModeler m, String... lines) throws IOException {
    // Names the file by the number already in the directory, so successive loads in a test write
    // m0.txt, m1.txt and so on.
    Path file = dir.resolve("m" + dir.toFile().list().length + ".txt");
    return m.loadModule(Files.write(file, List.of(lines)).toString());
  }

  @Test
  void loadedModuleRunsItsLinesSolvesAndPrintsEachDeclaration() throws IOException {
    try (LSPModeler m = modeler()) {
      assertThrows(LSException.class, () -> m.loadModule(dir.resolve("none").toString()));
      // The comment and blank lines are skipped; "oops 1 2" is the fifth line and fails, yet
      // running goes on to y.
      LSPModule mod = load(m, "# a comment", "int x 1 5", "", "bool b = 1", "oops 1 2",
          "float y 0.5 2");
      mod.run();
      assertEquals("x = 1\nb = 1\ny = 0.5\n", out.toString());
      assertTrue(err.toString().matches("[^\n]*:5: [^\n]*\n"), err.toString());
      // A module with no objective still solves to Optimal.
      assertEquals(LSSolutionStatus.Optimal, m.getSolver().getSolution().getStatus());
    }
  }

  @Test
  void argumentsAreTypedAndOneWithoutEqualsRaisesBeforeAnyRun() throws IOException {
    try (LSPModeler m = modeler()) {
      LSPModule args = m.createModule("args");
      // Each value keeps its type, and separate calls add to the same module.
      args.parseArguments("i=7", "d=2.5");
      args.parseArguments(List.of("s=abc"));
      assertEquals(7, args.getInt("i"));
      assertEquals(2.5, args.getDouble("d"));
      assertEquals("abc", args.getString("s"));
      assertThrows(LSException.class, () -> args.parseArguments("c"));
      LSPModule mod = load(m, "int x n 9");
      // The bad argument raises before running: n=3 is already set, but nothing is printed.
      assertThrows(LSException.class, () -> mod.run(List.of("n=3", "bad")));
      assertEquals(3, mod.getInt("n"));
      assertEquals("", out.toString());
      mod.run(List.of("n=4"));
      // n serves as x's lower bound, and x is printed as 4.
      assertEquals("x = 4\n", out.toString());
    }
  }

  @Test
  void nullStreamsSilenceTheModelerAndGettersGiveTheStreams() throws IOException {
    try (LSPModeler m = modeler()) {
      PrintStream ps = new PrintStream(out, true);
      m.setStdOut(ps);
      m.setStdErr(ps);
      assertSame(ps, m.getStdOut());
      assertSame(ps, m.getStdErr());
      // The getters now return null, and loading a module with an error line writes nothing to
      // either stream.
      m.setStdOut(null);
      m.setStdErr(null);
      assertNull(m.getStdOut());
      assertNull(m.getStdErr());
      load(m, "bool b", "nonsense").run();
      assertEquals(0, out.size() + err.size());
    }
  }

  @Test
  void symbolsOfEveryKindAreSetReadTypedAndUnset() throws IOException {
    try (LSPModeler m = modeler(); LSPModeler other = modeler()) {
      LSPModule mod = load(m, "int x 2 9 = 5");
      mod.run();
      LSExpression x = mod.getExpression("x");
      // The expression belongs to the solver's model and keeps its start value of 5.
      assertSame(m.getSolver().getModel(), x.getModel());
      assertEquals(5, m.getSolver().getSolution().getValue(x));
      LSPModule sub = m.createModule("sub");
      LSPMap map = m.createMap();
      LSPFunction f = m.createFunction((md, a) -> md.createInt(1));
      sub.setInt("i", 3);
      sub.setDouble("d", 2.5);
      sub.setBool("b", true);
      sub.setString("s", "t");
      sub.setExpression("e", x);
      sub.setFunction("f", f);
      sub.setMap("m", map);
      sub.setModule("mod", mod);
      sub.setValue("v", m.createString("val"));
      // A bool is stored as Int, and a value set with setValue keeps its type.
      assertEquals(List.of(LSPType.Int, LSPType.Double, LSPType.Int, LSPType.String,
          LSPType.Expression, LSPType.Function, LSPType.Map, LSPType.Module, LSPType.String),
          List.of("i", "d", "b", "s", "e", "f", "m", "mod", "v").stream().map(sub::getType).toList());
      // isBool is false for the int 3 but true for the 1 stored by setBool; a missing symbol reads
      // as nil.
      assertTrue(sub.isInt("i") && !sub.isBool("i") && sub.isBool("b") && sub.isDouble("d")
          && sub.isString("s") && sub.isExpression("e") && sub.isFunction("f") && sub.isMap("m")
          && sub.isModule("mod") && sub.isNil("none"));
      assertEquals(3, sub.getInt("i"));
      assertEquals(2.5, sub.getDouble("d"));
      assertTrue(sub.getBool("b"));
      assertEquals("t", sub.getString("s"));
      assertEquals(x.getIndex(), sub.getExpression("e").getIndex());
      assertEquals(1, sub.getFunction("f").call().asInt());
      assertEquals(map, sub.getMap("m"));
      assertEquals(mod, sub.getModule("mod"));
      assertEquals("val", sub.getValue("v").asString());
      assertEquals(sub, sub.asValue().asModule());
      // A getter for the wrong type raises.
      assertThrows(LSException.class, () -> sub.getInt("s"));
      sub.unset("i");
      sub.setNil("v");
      // unset and setNil both leave the symbol nil.
      assertTrue(sub.isNil("i") && sub.isNil("v"));
      LSPModule foreign = load(other, "bool z");
      foreign.run();
      LSExpression z = foreign.getExpression("z");
      // An expression from another modeler's model is rejected.
      assertThrows(LSException.class, () -> sub.setExpression("z", z));
    }
  }

  @Test
  void boundsNameSymbolsStartValuesStayAndObjectivesReachTheirBound() throws IOException {
    try (LSPModeler m = modeler()) {
      // hi and lo become x's upper and z's lower bound; the string s is no valid bound, so the
      // fourth line fails and w is not printed.
      LSPModule mod = load(m, "int x 0 hi", "float z lo 3", "int y 0 9 = 4", "int w 0 s",
          "maximize x", "minimize y");
      mod.run("hi=7", "lo=0.5", "s=abc");
      assertEquals("x = 7\nz = 0.5\ny = 4\n", out.toString());
      assertTrue(err.toString().contains(":4: "), err.toString());
      LSSolution sol = m.getSolver().getSolution();
      assertEquals(7, sol.getObjectiveBound(0));
      assertEquals(0, sol.getObjectiveBound(1));
      // x reaches its bound of 7, but y keeps its start value of 4 above its bound of 0, so the
      // status is only Feasible.
      assertEquals(LSSolutionStatus.Feasible, sol.getStatus());
    }
  }
}
