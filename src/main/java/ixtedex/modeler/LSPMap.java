package ixtedex.modeler;

import java.util.Iterator;
import java.util.NoSuchElementException;

import ixtedex.LSExpression;

/**
 * An object representing a dictionary of key-value elements.
 */
public class LSPMap implements Iterable<LSPMap.Entry> {
    /**
     * Every call into the native layer locks this modeler and most first run checkEnv, so all maps
     * and iterators from one modeler are serialized on it.
     */
    private final LSPModeler mod;
    /**
     * Package-visible so other wrappers can pass this map's native data straight to EntryPoint, as
     * addMap and setMap here do with another map's data.
     */
    final LSPData data;

    /**
     * The wrapper owns one reference to data.value and gives it back in finalize, so the caller
     * must pass a handle whose reference is handed over to this object.
     */
    LSPMap(LSPModeler mod, LSPData data) {
        this.mod = mod;
        this.data = data;
    }

    /**
     * Releases this wrapper's native reference through the modeler when the map is collected.
     * Anything that makes a second Java object for the same handle must first raise the count, as
     * iterator and asValue do.
     */
    @Override
    protected void finalize() throws Throwable {
        mod.finalizeRef(this.data.value);
        super.finalize();
    }


    /** Represents an entry in the datamap. */
    public static class Entry {
        private final LSPValue key;
        private final LSPValue value;

        private Entry(LSPValue key, LSPValue value) {
            this.key = key;
            this.value = value;
        }

        /** Gets the key of the entry. */
        public LSPValue getKey() {
            return key;
        }

        /** Gets the value of the entry. */
        public LSPValue getValue() {
            return value;
        }

        /**
         * Combines key and value hashes with the usual 31 multiplier, giving 961 + 31 * keyHash +
         * valueHash. A null key and null value hash to 961. Keep it in step with equals, which
         * compares both fields.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            result = prime * result + ((value == null) ? 0 : value.hashCode());
            return result;
        }

        /**
         * Two entries are equal when both their keys and their values are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry)o;
            return entry.getKey().equals(key) && entry.getValue().equals(value);
        }
    }

    /**
     * Walks the native map through a native iterator handle and prefetches one entry ahead.
     * nextEntry holds the entry the next call to next will return, or null once the native
     * iterator is exhausted.
     */
    private static class LSPMapIterator implements Iterator<Entry> {
        private final LSPModeler mod;
        private final LSPData iterator;
        private Entry nextEntry;

        /**
         * The iterator handle must already carry a reference for this object; the map's iterator
         * method raises it before calling here. The first entry is fetched right away so that
         * hasNext can answer without a native call.
         */
        private LSPMapIterator(LSPModeler mod, LSPData iterator) {
            this.mod = mod;
            this.iterator = iterator;
            advanceCursor();
        }

        /**
         * Gives back the native iterator reference taken in LSPMap.iterator.
         */
        @Override
        protected void finalize() throws Throwable {
            mod.finalizeRef(this.iterator.value);
            super.finalize();
        }

        @Override
        public boolean hasNext() {
            return nextEntry != null;
        }

        /**
         * Returns the prefetched entry and fetches the one after it. Calling it after the end
         * throws NoSuchElementException, as the Iterator contract requires.
         */
        @Override
        public Entry next() {
            if (nextEntry == null) {
                throw new NoSuchElementException();
            } else {
                // The field must be copied before advanceCursor overwrites it.
                Entry entry = nextEntry;
                advanceCursor();
                return entry;
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Asks the native iterator for the next pair and stores it as nextEntry, or stores null
         * when no pairs remain. Unlike the public map methods, this does not call checkEnv.
         */
        private void advanceCursor() {
            synchronized (mod) {
                // Fresh containers are filled in by iteratorNext as output arguments, one for the
                // key and one for the value.
                LSPData key = new LSPData(), value = new LSPData();
                if (EntryPoint.iteratorNext(iterator.value, key, value)) {
                    nextEntry = new Entry(LSPUtils.retrieveValue(mod, key),
                    LSPUtils.retrieveValue(mod, value));
                } else {
                    nextEntry = null;
                }
            }
        }
    }

    /** 
     * Gets the number of elements in an object.
     * @return the number of element.
     */
    public long count() {
        // Runs under the modeler lock after checkEnv, like every public method below.
        synchronized (mod) {
            mod.checkEnv();
            return EntryPoint.mapCount(data.value);
        }
    }

    /** Clears the content of the object, leaving it empty. */
    public void clear() {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapClear(data.value);
        }
    }

    /**
     * Appends a value to the end of an object dictionary or list. If the object is a list, the value is added at the index corresponding to the number of elements of the list.
     * @param value the value to append.
     */
    public void addValue(LSPValue value) {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapAdd(data.value, value.data);
        }
    }

    /**
     * Appends an integer to the end of an object dictionary or list. If the object is a list, the value is added at the index corresponding to the number of elements of the list.
     * @param value the integer to append.
     */
    public void addInt(long value) {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapAdd(this.data.value, new LSPData(value));
        }
    }

    /**
     * Appends a double to the end of an object dictionary or list. If the object is a list, the value is added at the index corresponding to the number of elements of the list.
     * @param value the double to append.
     */
    public void addDouble(double value) {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapAdd(this.data.value, new LSPData(value));
        }
    }

    /**
     * Appends a boolean to the end of an object dictionary or list. If the object is a list, the value is added at the index corresponding to the number of elements of the list.
     * @param value the boolean to append.
     */
    public void addBool(boolean value) {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapAdd(this.data.value, new LSPData(value));
        }
    }

    /**
     * Appends an expression to the end of an object dictionary or list. If the object is a list, the expression is added at the index corresponding to the number of elements of the list.
     * @param expression the expression to append.
     */
    public void addExpression(LSExpression expression) {
        synchronized (mod) {
            mod.checkEnv();
            // The expression goes through protectExpressionV, which supplies its native data to
            // the callback; the append happens inside that callback.
            LSPUtils.protectExpressionV(mod, expression, (data) -> EntryPoint.mapAdd(this.data.value, data));
        }
    }

    /**
     * Appends a dictionary to the end of an object. If the object is a list, the dictionary is added at the index corresponding to the number of elements of the list.
     * @param map the dictionary to append.
     */
    public void addMap(LSPMap map) {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapAdd(this.data.value, map.data);
        }
    }

    /**
     * Appends a module to the end of an object dictionary or list. If the object is a list, the module is added at the index corresponding to the number of elements of the list.
     * @param module the module to append.
     */
    public void addModule(LSPModule module) {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapAdd(this.data.value, module.data);
        }
    }

    /**
     * Appends a string to the end of an object dictionary or list. If the object is a list, the string is added at the index corresponding to the number of elements of the list.
     * @param value the string to append.
     */
    public void addString(String value) {
        synchronized (mod) {
            mod.checkEnv();
            // The string is handed over as native data inside the protectStringV callback, and
            // mapAdd runs within it.
            LSPUtils.protectStringV(mod, value, (data) -> EntryPoint.mapAdd(this.data.value, data));
        }
    }

    /**
     * Appends a function to the end of an object dictionary or list. If the object is a list, the function is added at the index corresponding to the number of elements of the list.
     * @param function the function to append.
     */
    public void addFunction(LSPFunction function) {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapAdd(this.data.value, function.data);
        }
    }

    /**
     * Looks up a string key. It takes no lock itself, so callers must already hold the modeler
     * lock and have run checkEnv, as all the getters here do.
     */
    private LSPData retrieveData(String key) {
        return LSPUtils.protectString(mod, key, (data) -> EntryPoint.mapGet(this.data.value, data));
    }

    /**
     * Gets the value, as a datamap element, of a given key in an object. Raises an exception if no such key.
     * @param key the given key.
     */
    public LSPValue getValue(String key) {
        synchronized (mod) {
            mod.checkEnv();
            // Retrieval is split in two: the lookup returns raw native data, and the LSPUtils
            // retrieve* helper turns it into the requested Java type. A missing key or a wrong
            // type raises an exception, as the method docs state.
            return LSPUtils.retrieveValue(mod, retrieveData(key));
        }
    }

    /**
     * Returns the integer value of a given key in an object. Raises an exception if the key is invalid or the data is not an integer.
     * @param key the given key.
     */
    public long getInt(String key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveInt(retrieveData(key));
        }
    }

    /**
     * Returns the double value of a given key in an object. Raises an exception if the key is invalid or the data is not a double.
     * @param key the given key.
     */
    public double getDouble(String key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveDouble(retrieveData(key));
        }
    }

    /**
     * Returns the boolean value of a given key in an object. Raises an exception if the key is invalid or the data is not a boolean.
     * @param key the given key.
     */
    public boolean getBool(String key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveBool(retrieveData(key));
        }
    }

    /**
     * Returns the string value of a given key in an object. Raises an exception if the key is invalid or the data is not a string.
     * @param key the given key.
     */
    public String getString(String key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveString(retrieveData(key));
        }
    }

    /**
     * Returns the module value of a given key in an object. Raises an exception if the key is invalid or the data is not a module.
     * @param key the given key.
     */
    public LSPModule getModule(String key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveModule(mod, retrieveData(key));
        }
    }

    /**
     * Returns the function value of a given key in an object. Raises an exception if the key is invalid or the data is not a function.
     * @param key the given key.
     */
    public LSPFunction getFunction(String key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveFunction(mod, retrieveData(key));
        }
    }

    /**
     * Returns the map value of a given key in an object. Raises an exception if the key is invalid or the data is not a map.
     * @param key the given key.
     */
    public LSPMap getMap(String key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveMap(mod, retrieveData(key));
        }
    }

    /**
     * Returns the expression value of a given key in an object. Raises an exception if the key is invalid or the data is not an expression.
     * @param key the given key.
     */
    public LSExpression getExpression(String key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveExpression(mod, retrieveData(key));
        }
    }

    /**
     * Stores data under a string key through mapSet. Like retrieveData, it takes no lock, so
     * callers must hold the modeler lock.
     */
    private void pushData(String key, LSPData data) {
        LSPUtils.protectStringV(mod, key, (keyData) -> EntryPoint.mapSet(this.data.value, keyData, data));
    }

    /**
     * Associates a key to a datamap element.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setValue(String key, LSPValue value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, value.data);
        }
    }

    /**
     * Associates a key to an integer value.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setInt(String key, long value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, new LSPData(value));
        }
    }

    /**
     * Associates a key to a double value.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setDouble(String key, double value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, new LSPData(value));
        }
    }

    /**
     * Associates a key to a boolean value.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setBool(String key, boolean value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, new LSPData(value));
        }
    }

    /**
     * Associates a key to a string value.
     * @param key the new key.
     * @param value the string to associate.
     */
    public void setString(String key, String value) {
        synchronized (mod) {
            mod.checkEnv();
            // Two string conversions are nested here. The value is converted first, then pushData
            // converts the key inside that callback, so mapSet runs while both are held.
            LSPUtils.protectStringV(mod, value, (data) -> this.pushData(key, data));
        }
    }

    /**
     * Associates a key to a module value.
     * @param key the new key.
     * @param module the module to associate.
     */
    public void setModule(String key, LSPModule module) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, module.data);
        }
    }

    /**
     * Associates a key to a function value.
     * @param key the new key.
     * @param function the function to associate.
     */
    public void setFunction(String key, LSPFunction function) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, function.data);
        }
    }

    /**
     * Associates a key to a map value.
     * @param key the new key.
     * @param map the map to associate.
     */
    public void setMap(String key, LSPMap map) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, map.data);
        }
    }

    /**
     * Associates a key to an expression.
     * @param key the new key.
     * @param expression the expression to associate.
     */
    public void setExpression(String key, LSExpression expression) {
        synchronized (mod) {
            mod.checkEnv();
            // The expression's native data exists only inside this callback, so pushData must be
            // called from within it and not after it returns.
            LSPUtils.protectExpressionV(mod, expression, (data) -> this.pushData(key, data));
        }
    }

    /**
     * A long key is wrapped in a new LSPData. String keys instead need protectString.
     */
    private LSPData retrieveData(long key) {
        return EntryPoint.mapGet(this.data.value, new LSPData(key));
    }

    /**
     * Gets the value, as a datamap element, of a given key in an object. Raises an exception if no such key.
     * @param key the given key.
     */
    public LSPValue getValue(long key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveValue(mod, retrieveData(key));
        }
    }

    /**
     * Returns the integer value of a given key in an object. Raises an exception if the key is invalid or the data is not an integer.
     * @param key the given key.
     */
    public long getInt(long key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveInt(retrieveData(key));
        }
    }

    /**
     * Returns the double value of a given key in an object. Raises an exception if the key is invalid or the data is not a double.
     * @param key the given key.
     */
    public double getDouble(long key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveDouble(retrieveData(key));
        }
    }

    /**
     * Returns the boolean value of a given key in an object. Raises an exception if the key is invalid or the data is not a boolean.
     * @param key the given key.
     */
    public boolean getBool(long key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveBool(retrieveData(key));
        }
    }

    /**
     * Returns the string value of a given key in an object. Raises an exception if the key is invalid or the data is not a string.
     * @param key the given key.
     */
    public String getString(long key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveString(retrieveData(key));
        }
    }

    /**
     * Returns the module value of a given key in an object. Raises an exception if the key is invalid or the data is not a module.
     * @param key the given key.
     */
    public LSPModule getModule(long key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveModule(mod, retrieveData(key));
        }
    }

    /**
     * Returns the function value of a given key in an object. Raises an exception if the key is invalid or the data is not a function.
     * @param key the given key.
     */
    public LSPFunction getFunction(long key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveFunction(mod, retrieveData(key));
        }
    }

    /**
     * Returns the map value of a given key in an object. Raises an exception if the key is invalid or the data is not a map.
     * @param key the given key.
     */
    public LSPMap getMap(long key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveMap(mod, retrieveData(key));
        }
    }

    /**
     * Returns the expression value of a given key in an object. Raises an exception if the key is invalid or the data is not an expression.
     * @param key the given key.
     */
    public LSExpression getExpression(long key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveExpression(mod, retrieveData(key));
        }
    }

    /**
     * Wraps the long key in a new LSPData and stores data under it with mapSet. Callers must
     * already hold the modeler lock.
     */
    private void pushData(long key, LSPData data) {
        EntryPoint.mapSet(this.data.value, new LSPData(key), data);
    }

    /**
     * Associates a key to a datamap element.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setValue(long key, LSPValue value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, value.data);
        }
    }

    /**
     * Associates a key to an integer value.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setInt(long key, long value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, new LSPData(value));
        }
    }

    /**
     * Associates a key to a double value.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setDouble(long key, double value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, new LSPData(value));
        }
    }

    /**
     * Associates a key to a boolean value.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setBool(long key, boolean value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, new LSPData(value));
        }
    }

    /**
     * Associates a key to a string value.
     * @param key the new key.
     * @param value the string to associate.
     */
    public void setString(long key, String value) {
        synchronized (mod) {
            mod.checkEnv();
            LSPUtils.protectStringV(mod, value, (data) -> this.pushData(key, data));
        }
    }

    /**
     * Associates a key to a module value.
     * @param key the new key.
     * @param module the module to associate.
     */
    public void setModule(long key, LSPModule module) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, module.data);
        }
    }

    /**
     * Associates a key to a function value.
     * @param key the new key.
     * @param function the function to associate.
     */
    public void setFunction(long key, LSPFunction function) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, function.data);
        }
    }

    /**
     * Associates a key to a map value.
     * @param key the new key.
     * @param map the map to associate.
     */
    public void setMap(long key, LSPMap map) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, map.data);
        }
    }

    /**
     * Associates a key to an expression.
     * @param key the new key.
     * @param expression the expression to associate.
     */
    public void setExpression(long key, LSExpression expression) {
        synchronized (mod) {
            mod.checkEnv();
            LSPUtils.protectExpressionV(mod, expression, (data) -> this.pushData(key, data));
        }
    }

    /**
     * Uses the key's existing native data directly, so the key must belong to the same modeler as
     * this map.
     */
    private LSPData retrieveData(LSPValue key) {
        return EntryPoint.mapGet(data.value, key.data);
    }

    /**
     * Gets the value, as a datamap element, of a given key in an object. Raises an exception if no such key.
     * @param key the given key.
     */
    public LSPValue getValue(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveValue(mod, retrieveData(key));
        }
    }

    /**
     * Returns the integer value of a given key in an object. Raises an exception if the key is invalid or the data is not an integer.
     * @param key the given key.
     */
    public long getInt(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveInt(retrieveData(key));
        }
    }

    /**
     * Returns the double value of a given key in an object. Raises an exception if the key is invalid or the data is not a double.
     * @param key the given key.
     */
    public double getDouble(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveDouble(retrieveData(key));
        }
    }

    /**
     * Returns the boolean value of a given key in an object. Raises an exception if the key is invalid or the data is not a boolean.
     * @param key the given key.
     */
    public boolean getBool(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveBool(retrieveData(key));
        }
    }

    /**
     * Returns the string value of a given key in an object. Raises an exception if the key is invalid or the data is not a string.
     * @param key the given key.
     */
    public String getString(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveString(retrieveData(key));
        }
    }

    /**
     * Returns the module value of a given key in an object. Raises an exception if the key is invalid or the data is not a module.
     * @param key the given key.
     */
    public LSPModule getModule(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveModule(mod, retrieveData(key));
        }
    }

    /**
     * Returns the function value of a given key in an object. Raises an exception if the key is invalid or the data is not a function.
     * @param key the given key.
     */
    public LSPFunction getFunction(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveFunction(mod, retrieveData(key));
        }
    }

    /**
     * Returns the map value of a given key in an object. Raises an exception if the key is invalid or the data is not a map.
     * @param key the given key.
     */
    public LSPMap getMap(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveMap(mod, retrieveData(key));
        }
    }

    /**
     * Returns the expression value of a given key in an object. Raises an exception if the key is invalid or the data is not an expression.
     * @param key the given key.
     */
    public LSExpression getExpression(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return LSPUtils.retrieveExpression(mod, retrieveData(key));
        }
    }

    /**
     * Stores data under an LSPValue key using that key's own native data. Callers must hold the
     * modeler lock.
     */
    private void pushData(LSPValue key, LSPData data) {
        EntryPoint.mapSet(this.data.value, key.data, data);
    }

    /**
     * Associates a key to a datamap element.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setValue(LSPValue key, LSPValue value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, value.data);
        }
    }

    /**
     * Associates a key to an integer value.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setInt(LSPValue key, long value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, new LSPData(value));
        }
    }

    /**
     * Associates a key to a double value.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setDouble(LSPValue key, double value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, new LSPData(value));
        }
    }

    /**
     * Associates a key to a boolean value.
     * @param key the new key.
     * @param value the value to associate.
     */
    public void setBool(LSPValue key, boolean value) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, new LSPData(value));
        }
    }

    /**
     * Associates a key to a string value.
     * @param key the new key.
     * @param value the string to associate.
     */
    public void setString(LSPValue key, String value) {
        synchronized (mod) {
            mod.checkEnv();
            // Only the value needs conversion here; the key already carries native data.
            LSPUtils.protectStringV(mod, value, (data) -> this.pushData(key, data));
        }
    }

    /**
     * Associates a key to a module value.
     * @param key the new key.
     * @param module the module to associate.
     */
    public void setModule(LSPValue key, LSPModule module) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, module.data);
        }
    }

    /**
     * Associates a key to a function value.
     * @param key the new key.
     * @param function the function to associate.
     */
    public void setFunction(LSPValue key, LSPFunction function) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, function.data);
        }
    }

    /**
     * Associates a key to a map value.
     * @param key the new key.
     * @param map the map to associate.
     */
    public void setMap(LSPValue key, LSPMap map) {
        synchronized (mod) {
            mod.checkEnv();
            pushData(key, map.data);
        }
    }

    /**
     * Associates a key to an expression.
     * @param key the new key.
     * @param expression the expression to associate.
     */
    public void setExpression(LSPValue key, LSExpression expression) {
        synchronized (mod) {
            mod.checkEnv();
            LSPUtils.protectExpressionV(mod, expression, (data) -> this.pushData(key, data));
        }
    }

    /**
     * Removes a given key in an object.
     * @param key the key to remove.
     */
    public void unset(String key) {
        synchronized (mod) {
            mod.checkEnv();
            // The string key is converted inside the callback, and mapSet stores the empty LSPData
            // under it.
            LSPUtils.protectStringV(mod, key, (data) -> EntryPoint.mapSet(this.data.value, data, new LSPData()));
        }
    }

    /**
     * Removes a given key in an object.
     * @param key the key to remove.
     */
    public void unset(long key) {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapSet(this.data.value, new LSPData(key), new LSPData());
        }
    }

    /**
     * Removes a given key in an object.
     * @param key the key to remove.
     */
    public void unset(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            EntryPoint.mapSet(this.data.value, key.data, new LSPData());
        }
    }

    /**
     * Checks if a key is defined in an object dictionary.
     * @param key the given key.
     * @return true if the key is defined.
     */
    public boolean isDefined(String key) {
        synchronized (mod) {
            mod.checkEnv();
            // protectString returns the callback's result boxed as a Boolean, which is then
            // unboxed for the caller.
            return LSPUtils.protectString(mod, key, (data) -> EntryPoint.mapIsDefined(this.data.value, data));
        }
    }

    /**
     * Checks if a key of a list is defined.
     * @param key the given key.
     * @return true if the key is defined.
     */
    public boolean isDefined(int key) {
        synchronized (mod) {
            mod.checkEnv();
            // Unlike the other long-keyed overloads, this one takes an int key and wraps it
            // directly in a new LSPData.
            return EntryPoint.mapIsDefined(this.data.value, new LSPData(key));
        }
    }

    /**
     * Checks if a value is defined in an object dictionary.
     * @param key the given key.
     * @return true if the key is defined.
     */
    public boolean isDefined(LSPValue key) {
        synchronized (mod) {
            mod.checkEnv();
            return EntryPoint.mapIsDefined(this.data.value, key.data);
        }
    }

    /**
     * Returns the iterator of the map.
     */
    @Override
    public Iterator<Entry> iterator() {
        // Creates a fresh native iterator on each call, so several iterations over the same map
        // can run at once.
        synchronized (mod) {
            mod.checkEnv();
            LSPData data = EntryPoint.createIterator(this.data.value);
            // Raises the count for the LSPMapIterator wrapper, which gives the reference back in
            // its own finalize.
            EntryPoint.incRef(data.value);
            return new LSPMapIterator(mod, data);
        }
    }

    /**
     * Returns a generic LSPValue that refers to the same native map as this object, not a copy of
     * it.
     */
    public LSPValue asValue() {
        synchronized (mod) {
            mod.checkEnv();
            // The returned value shares this map's handle, so the count is raised first and the
            // map and the value each account for one reference.
            EntryPoint.incRef(data.value);
            return new LSPValue(mod, data);
        }
    }

    /**
     * Yields 371 + data.hashCode(), where 371 is 53 * 7, or 371 alone when data is null.
     */
    @Override
    public int hashCode() {
        return 53*7 + ((data != null) ? data.hashCode() : 0);
    }

    /**
     * Two wrappers are equal when they point to the same native map handle, even if they are
     * different Java objects with separate LSPData instances.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof LSPMap)) {
            return false;
        }
        return data.value == ((LSPMap)o).data.value;
    }
}
