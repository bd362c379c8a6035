/*
 * Exercises the modeler's values through their public calls. It covers typed creation and
 * conversion, maps with their key matching, ordering and automatic int keys, and Java functions,
 * including overlapping and recursive calls. It also checks deferred native releases made while a
 * run is open, and that map contents survive when their Java wrappers are collected. The helpers
 * text and entries turn a map into one string, so a single assertion checks keys, values and
 * order.
 */
package ixtedex.modeler;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ixtedex.IxteDex;
import ixtedex.LSException;
import ixtedex.LSState;

class LSPModelerTest {
  /**
   * Strings print as they are and numbers by value; any other type prints its type name, for
   * example "Map".
   */
  private static String text(LSPValue v) {
    return v.isString() ? v.asString() : v.isInt() ? "" + v.asInt()
        : v.isDouble() ? "" + v.asDouble() : v.getType().toString();
  }

  /**
   * Each entry becomes "key=value " with a trailing space, in iteration order.
   */
  private static String entries(LSPMap map) {
    StringBuilder sb = new StringBuilder();
    for (LSPMap.Entry e : map)
      sb.append(text(e.getKey())).append('=').append(text(e.getValue())).append(' ');
    return sb.toString();
  }

  @Test
  void modelerOwnsItsSolverAndRefusesEveryCallOnceClosed() {
    LSPFunctor nil = (mod, args) -> mod.createNil();
    try (LSPModeler m = new LSPModeler()) {
      IxteDex solver = m.getSolver();
      // The modeler owns its solver, so deleting it directly raises.
      assertThrows(LSException.class, solver::delete);
      assertEquals(LSState.Modeling, solver.getState());
      LSPMap map = m.createMap();
      LSPValue value = m.createInt(1);
      LSPFunction f = m.createFunction(nil);
      // Closed early on purpose; the try block closes it again on exit, so a second close must not
      // raise.
      m.close();
      // Every call raises after close, on the modeler, on values made before it and on its solver
      // alike.
      for (Executable call : List.<Executable>of(m::createMap, () -> m.createInt(1),
          () -> m.createString("s"), () -> m.createFunction(nil), m::getSolver, map::count,
          value::asInt, () -> f.call(), solver::getState))
        assertThrows(LSException.class, call);
    }
  }

  @Test
  void valuesGiveTheirTypeAndConvert() {
    try (LSPModeler m = new LSPModeler()) {
      LSPValue d = m.createDouble(2.5), s = m.createString("hé");
      assertTrue(m.createNil().isNil());
      assertEquals(LSPType.Int, m.createInt(7).getType());
      assertEquals(7, m.createInt(7).asInt());
      // Only a bool-created value counts as a bool, even though bools are stored as the ints 0 and
      // 1.
      assertFalse(m.createInt(7).isBool());
      assertTrue(m.createBool(true).isBool() && m.createBool(true).asBool());
      assertTrue(d.isDouble() && !d.isBool());
      assertEquals(2.5, d.asDouble());
      assertEquals(LSPType.String, s.getType());
      assertEquals("hé", s.asString());
      assertThrows(LSException.class, s::asInt);
    }
  }

  @Test
  void mapSetsGetsUnsetsAndIteratesInInsertionOrder() {
    try (LSPModeler m = new LSPModeler()) {
      LSPMap map = m.createMap(), inner = m.createMap();
      LSPValue five = m.createInt(5);
      map.setString("s", "text");
      map.setInt(3, 0);
      map.setMap(five, inner);
      // Replacing key 3 keeps its first position, as the expected order "s, 3, 5" shows.
      map.setDouble(3, 1.5);
      // The new key is 6, one past the largest int key 5, and true prints as 1.
      map.addBool(true);
      assertEquals("s=text 3=1.5 5=Map 6=1 ", entries(map));
      assertEquals("text", map.getString("s"));
      assertEquals(1.5, map.getDouble(3));
      assertEquals(inner, map.getMap(five));
      assertTrue(map.getBool(6));
      assertTrue(map.isDefined("s") && map.isDefined(3) && map.isDefined(five));
      // asValue().asMap() reaches the same map, so this write raises the count to 5.
      map.asValue().asMap().setInt("x", 1);
      assertEquals(5, map.count());
      map.unset("s");
      map.unset(3);
      map.unset(five);
      assertEquals("6=1 x=1 ", entries(map));
      // Reading a key that was unset raises instead of returning nil.
      assertThrows(LSException.class, () -> map.getValue("s"));
      assertThrows(LSException.class, () -> map.getValue(3));
      map.clear();
      assertEquals(0, map.count());
      // List elements get keys 0 to 6; the byte, long and float become numbers, false becomes 0,
      // and maps or values are stored as they are.
      LSPMap listed = m.createMap(Arrays.asList((byte) 1, 2L, 2.5f, "a", false, inner, five));
      assertEquals("0=1 1=2 2=2.5 3=a 4=0 5=Map 6=5 ", entries(listed));
      // An element of an unsupported Java type raises.
      assertThrows(LSException.class, () -> m.createMap(List.of(new Date())));
    }
  }

  @Test
  void javaFunctionsComputeFromTheirArguments() {
    try (LSPModeler m = new LSPModeler()) {
      LSPFunction sum = m.createFunction("sum", (mod, args) -> {
        long total = 0;
        for (LSPValue a : args)
          total += a.asInt();
        return mod.createInt(total);
      });
      // With no arguments the loop adds nothing and the sum is 0.
      assertEquals(0, sum.call().asInt());
      assertEquals(5, sum.call(m.createInt(2), m.createInt(3)).asInt());
      assertEquals(9, sum.call(List.of(m.createInt(4), m.createInt(5))).asInt());
      assertEquals("sum", sum.getDeclaredName());
      assertTrue(sum.asValue().isFunction());
      LSPMap map = m.createMap();
      map.setFunction("f", sum);
      assertEquals(3, map.getFunction("f").call(m.createInt(3)).asInt());
      LSPFunction first = m.createFunction((mod, args) -> args.get(0));
      // A function created without a name has a null declared name.
      assertNull(first.getDeclaredName());
      assertEquals("x", first.call(m.createString("x")).asString());
      IllegalStateException boom = new IllegalStateException();
      LSPFunction fails = m.createFunction((mod, args) -> { throw boom; });
      // An exception thrown by the functor reaches the caller as the same object, not wrapped.
      assertSame(boom, assertThrows(IllegalStateException.class, fails::call));
    }
  }

  @Test
  void overlappingCallsOfAFunctionKeepTheirOwnArguments() {
    try (LSPModeler m = new LSPModeler()) {
      CompletableFuture<Void> firstIn = new CompletableFuture<>();
      CompletableFuture<Void> secondIn = new CompletableFuture<>();
      LSPFunction sum = m.createFunction((mod, args) -> {
        // The two-argument call blocks until the one-argument call starts, so the two calls
        // overlap; the timeout stops a hang if they never do.
        if (args.size() == 2) {
          firstIn.complete(null);
          secondIn.orTimeout(5, TimeUnit.SECONDS).join();
        } else
          secondIn.complete(null);
        return mod.createInt(args.stream().mapToLong(LSPValue::asInt).sum());
      });
      CompletableFuture<Long> first =
          CompletableFuture.supplyAsync(() -> sum.call(m.createInt(1), m.createInt(2)).asInt());
      firstIn.join();
      assertEquals(5, sum.call(m.createInt(5)).asInt());
      // Each call kept its own arguments: 1+2 = 3 and 5.
      assertEquals(3, first.join());
      LSPFunction[] total = new LSPFunction[1];
      total[0] = m.createFunction((mod, args) -> {
        long n = args.get(0).asInt();
        // Recursion through the same function: total(3) = 3+2+1+0 = 6.
        long below = n == 0 ? 0 : total[0].call(mod.createInt(n - 1)).asInt();
        return mod.createInt(below + args.get(0).asInt());
      });
      assertEquals(6, total[0].call(m.createInt(3)).asInt());
    }
  }

  @Test
  void releasesQueuedDuringARunWaitForTheOutermostRun() throws Exception {
    try (LSPModeler m = new LSPModeler()) {
      // Reads the private queue of pending releases by reflection.
      Field queue = LSPModeler.class.getDeclaredField("pendingDecRefs");
      queue.setAccessible(true);
      List<?> pending = (List<?>) queue.get(m);
      LSPValue s = m.createString("held");
      // Two extra references make the two finalizeRef calls below release those, so the string
      // stays readable.
      EntryPoint.incRef(s.data.value);
      EntryPoint.incRef(s.data.value);
      m.protectRun(() -> {
        // A release requested during a run is queued; nested runs, whether they return a value or
        // not, leave it queued until the outermost run exits.
        m.finalizeRef(s.data.value);
        m.protectRun(() -> {});
        assertEquals(1, pending.size());
        m.protectRun(() -> 0);
        assertEquals(1, pending.size());
      });
      assertTrue(pending.isEmpty());
      CompletableFuture<Void> otherIn = new CompletableFuture<>();
      CompletableFuture<Void> mainIn = new CompletableFuture<>();
      // The other thread holds a run open until the main thread's run has started.
      CompletableFuture<Void> other = CompletableFuture.runAsync(() -> m.protectRun(() -> {
        otherIn.complete(null);
        mainIn.orTimeout(5, TimeUnit.SECONDS).join();
      }));
      otherIn.join();
      m.protectRun(() -> {
        mainIn.complete(null);
        other.join();
        // The other thread's run has already ended, yet this release waits until the main run
        // exits.
        m.finalizeRef(s.data.value);
        assertEquals(1, pending.size());
      });
      assertTrue(pending.isEmpty());
      // Both queued releases ran, and the string still holds its text.
      assertEquals("held", s.asString());
    }
  }

  @Test
  void keysMatchByValueForNumbersByContentForStringsByIdentityOtherwise() {
    try (LSPModeler m = new LSPModeler()) {
      LSPMap map = m.createMap(), a = m.createMap(), b = m.createMap();
      map.setInt(1, 10);
      map.setInt(m.createDouble(1.0), 20);
      map.setInt(m.createString("s"), 30);
      map.setInt(a.asValue(), 40);
      map.setInt(b.asValue(), 50);
      map.setInt(m.createDouble(1.0), 21);
      map.setInt("s", 31);
      map.setInt(a.asValue(), 41);
      // Int 1 and double 1.0 are separate keys; equal doubles and equal strings reuse their entry,
      // while maps a and b stay separate keys and a's entry is updated.
      assertEquals("1=10 1.0=21 s=31 Map=41 Map=50 ", entries(map));
    }
  }

  @Test
  void addUsesOnePlusTheLargestIntKeyAndNilRemovesAKey() {
    try (LSPModeler m = new LSPModeler()) {
      LSPMap map = m.createMap(), neg = m.createMap();
      map.setInt("k", 0);
      map.setInt(m.createDouble(9.0), 0);
      map.addInt(1);
      map.setInt(7, 0);
      map.setInt(4, 0);
      map.setInt(10, 0);
      map.setValue(10, m.createNil());
      map.setValue("none", m.createNil());
      map.addInt(2);
      assertEquals("k=0 9.0=0 0=1 7=0 4=0 8=2 ", entries(map));
      neg.setInt(-3, 0);
      neg.setInt(-8, 0);
      neg.addInt(3);
      // With only negative keys, add still uses the largest plus one: -3+1 = -2.
      assertEquals("-3=0 -8=0 -2=3 ", entries(neg));
    }
  }

  /**
   * Creates the wrappers in their own method so that no local variable keeps them reachable once
   * it returns.
   */
  private static List<WeakReference<LSPValue>> storeAndDrop(LSPModeler m, LSPMap map) {
    LSPValue key = m.createString("key"), value = m.createString("kept");
    map.setValue(key, value);
    return List.of(new WeakReference<>(key), new WeakReference<>(value),
        new WeakReference<>(map.getValue("key")), new WeakReference<>(map.asValue()));
  }

  @Test
  void mapAndItsStringsOutliveCollectedWrappers() {
    try (LSPModeler m = new LSPModeler()) {
      LSPMap map = m.createMap();
      List<WeakReference<LSPValue>> refs = storeAndDrop(m, map);
      // Up to 20 rounds of collection, stopping early once every weak reference is cleared.
      for (int i = 0; i < 20 && refs.stream().anyMatch(r -> r.get() != null); i++) {
        System.gc();
        System.runFinalization();
      }
      System.runFinalization();
      assertTrue(refs.stream().allMatch(r -> r.get() == null));
      // Allocates again, so freed native memory could be reused before the map is read back.
      m.createString("a string that may reuse freed memory");
      assertEquals("kept", map.getString("key"));
    }
  }
}
