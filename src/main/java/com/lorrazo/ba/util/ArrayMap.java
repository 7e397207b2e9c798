/*
 * A Map that keeps its entries in an ArrayList in insertion order and finds keys by scanning that
 * list. Apart from put, entrySet and clone, its operations (get, containsKey, remove and the rest)
 * come from AbstractMap, which walks the set returned by entrySet. Every lookup is therefore
 * linear in the number of entries. The entry-set view is created once and reads the list directly,
 * so removals through its iterator change the map. Serialization writes only the list, setting the
 * cached view aside while the default write runs.
 */
package com.lorrazo.ba.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ArrayMap<K, V> extends AbstractMap<K, V> implements Serializable, Cloneable{

    private static final long serialVersionUID = 4638018125560214478L;
    /**
     * Cached entry-set view, built on the first entrySet call. It is an anonymous AbstractSet and
     * not Serializable, which is why writeObject and readObject null it.
     */
    private Set<Entry> entries = null;
    private ArrayList<Entry> list;

    public ArrayMap() {
        list = new ArrayList<Entry>();
    }
    public ArrayMap(int initialCapacity) {
        list = new ArrayList<Entry>(initialCapacity);
    }
    /**
     * Copies through putAll, which calls put for each mapping. The new map gets its own Entry
     * objects but shares keys and values with the source.
     */
    public ArrayMap(Map<? extends K, ? extends V> map) {
        list = new ArrayList<Entry>();
        putAll(map);
    }

    /**
     * Keys and values are held as Object, so put casts the stored value back to V when returning
     * it.
     */
    static class Entry implements Serializable, Map.Entry<Object, Object> {

        private static final long serialVersionUID = -5102537653979829284L;
        protected Object key;
        protected Object value;

        public Entry(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }

        public Object setValue(Object object) {
            Object temp = value;
            value = object;
            return temp;
        }

        /**
         * Compares key and value with any Map.Entry, null-aware, so an Entry can equal an entry
         * from another Map implementation.
         */
        public boolean equals(Object object) {
            if (object instanceof Map.Entry) {
                Map.Entry entry = (Map.Entry) object;
                return (key == null ? entry.getKey() == null : key.equals(entry
                        .getKey()))
                        && (value == null ? entry.getValue() == null : value
                        .equals(entry.getValue()));
            }
            return false;
        }

        public int hashCode() {
            return (key == null ? 0 : key.hashCode())
                    ^ (value == null ? 0 : value.hashCode());
        }

        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * clear empties the backing list, and iterator() returns the list's own iterator. Because of
     * this, AbstractMap.remove and iterator removal act on the list itself.
     */
    public Set entrySet() {
        if (entries == null) {
            entries = new AbstractSet<Entry>() {
                public void clear() {
                    list.clear();
                }

                public Iterator<Entry> iterator() {
                    return list.iterator();
                }

                public int size() {
                    return list.size();
                }
            };
        }
        return entries;
    }
    /**
     * Null keys match only a null key; other keys match by equals. On a hit the value is replaced
     * in place and the old one is returned; otherwise a new entry is appended and null is
     * returned. Example: put("a",1) then put("a",2) returns 1 and leaves a single entry at its
     * first position.
     */
    public V put(K key, V object) {
        V result = null;
        Entry entry = null;
        int index;
        int size = list.size();
        if (key == null) {
            for (index = 0; index < size; index++) {
                entry = list.get(index);
                if (entry.getKey() == null) {
                    break;
                }
            }
        } else {
            for (index = 0; index < size; index++) {
                entry = list.get(index);
                if (key.equals(entry.getKey())) {
                    break;
                }
            }
        }
        // index < size only when the loop broke early, so entry is the match. On an empty list
        // entry stays null, but this branch is not taken.
        if (index < size) {
            result = (V) entry.getValue();
            entry.setValue(object);
        } else {
            list.add(new Entry(key, object));
        }
        return result;
    }

    /**
     * Same copy as the map constructor: a fresh list and fresh entries, with keys and values
     * shared.
     */
    public Object clone() {
        return new ArrayMap(this);
    }

    /**
     * Writing the anonymous view would fail because it is not Serializable. The finally block
     * restores it even if the write throws.
     */
    private void writeObject (ObjectOutputStream stream) throws IOException {
        Set<Entry> entries = this.entries;
        try {
            this.entries = null;
            stream.defaultWriteObject();
        } finally {
            this.entries = entries;
        }
    }
    /**
     * The view is rebuilt lazily on the next entrySet call, against the restored list.
     */
    private void readObject (ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        entries = null;
        stream.defaultReadObject();
    }
}
