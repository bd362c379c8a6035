/*
 * Wraps one LSPData handle belonging to an LSPModeler and gives typed access to it. Each accessor
 * locks on the modeler, calls its checkEnv, and only then reads the data through EntryPoint or
 * LSPUtils, so all reads go through the one monitor. When the wrapper is garbage-collected,
 * finalize passes its data back to the modeler's autoFinalizeRef.
 */
package ixtedex.modeler;

import ixtedex.LSExpression;

public class LSPValue
{
    /**
     * The modeler is the shared lock for every read and receives the data when this wrapper is
     * finalized.
     */
    private final LSPModeler mod;
    final LSPData data;

    LSPValue(LSPModeler mod, LSPData data)
    {
        this.mod = mod;
        this.data = data;
    }

    /**
     * Runs only when the collector reclaims this wrapper, so when the data reaches autoFinalizeRef
     * depends on garbage collection.
     */
    protected void finalize() throws Throwable
    {
        mod.autoFinalizeRef(data);
        super.finalize();
    }

    public LSPType getType()
    {
        synchronized(mod) {
            mod.checkEnv();
            // The int from EntryPoint.type is used as an ordinal of LSPType, so the enum's
            // constant order must match those codes; a code outside the enum throws
            // ArrayIndexOutOfBoundsException.
            return LSPType.values()[EntryPoint.type(data.type)];
        }
    }

    public boolean isInt() { return getType() == LSPType.Int; }
    public boolean isDouble() { return getType() == LSPType.Double; }
    /**
     * Only Int values count: Int 1 or 0 gives true, Int 2 gives false, and a Double is never a
     * bool.
     */
    public boolean isBool() { return isInt() && (asInt() == 0 || asInt() == 1); }
    public boolean isMap() { return getType() == LSPType.Map; }
    public boolean isModule() { return getType() == LSPType.Module; }
    public boolean isExpression() { return getType() == LSPType.Expression; }
    public boolean isFunction() { return getType() == LSPType.Function; }
    public boolean isString() { return getType() == LSPType.String; }
    public boolean isNil() { return getType() == LSPType.Nil; }

    public long asInt() {
        synchronized(mod) {
            mod.checkEnv();
            return LSPUtils.retrieveInt(this.data);
        }
    }

    public double asDouble() {
        synchronized(mod) {
            mod.checkEnv();
            return LSPUtils.retrieveDouble(this.data);
        }
    }

    public boolean asBool() {
        synchronized(mod) {
            mod.checkEnv();
            return LSPUtils.retrieveBool(this.data);
        }
    }

    public String asString() {
        synchronized(mod) {
            mod.checkEnv();
            return LSPUtils.retrieveString(this.data);
        }
    }

    public LSPMap asMap() {
        synchronized(mod) {
            mod.checkEnv();
            // Map, module, function and expression retrieval also take the modeler, unlike the
            // scalar reads above.
            return LSPUtils.retrieveMap(mod, this.data);
        }
    }

    public LSPModule asModule() {
        synchronized(mod) {
            mod.checkEnv();
            return LSPUtils.retrieveModule(mod, this.data);
        }
    }

    public LSPFunction asFunction() {
        synchronized(mod) {
            mod.checkEnv();
            return LSPUtils.retrieveFunction(mod, this.data);
        }
    }

    public LSExpression asExpression() {
        synchronized(mod) {
            mod.checkEnv();
            return LSPUtils.retrieveExpression(mod, this.data);
        }
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        hash = 53 * hash + (this.data != null ? this.data.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof LSPValue)) {
            return false;
        }
        // Wrappers whose data share the same value and type compare equal, even when their LSPData
        // objects differ.
        LSPData other = ((LSPValue) obj).data;
        return (data.value == other.value) && (data.type == other.type);
    }
}
