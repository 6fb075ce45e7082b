/*
 * Lets a ConcurrentHashMap hold null keys and values, which it otherwise rejects, by storing one
 * shared sentinel object in their place. Writes and lookups replace null with the sentinel before
 * calling the parent class, and single-value results turn the sentinel back into null. The view
 * methods build separate HashMap or ArrayList copies with nulls restored, so changes made to those
 * views do not reach this map.
 */
package jp.dranorel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashMapWrapper<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	/**
	 * Sentinel stored in place of null and matched by identity; it is private, so callers cannot
	 * pass it in themselves.
	 */
	private final static Object nullObject = new Object();

	@Override
	public boolean containsKey(Object key) {
		if(key == null) { key = nullObject; }
		return super.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		if(value == null) { value = nullObject; }
		return super.containsValue(value);
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		final Map<K, V> map = new HashMap<K, V>();
		for (Entry<K, V> e : super.entrySet()) {
			map.put(e.getKey(), e.getValue());
		}

		if (map.containsKey(nullObject)) {
			V v = map.remove(nullObject);
			// HashMap accepts a null key, so the sentinel key is moved back to null here, and a
			// sentinel value becomes null as well.
			map.put(null, v == nullObject ? null : v);
		}

		Set<Entry<K, V>> entrys = map.entrySet();

		for(Entry<K, V> ent: entrys) {
			if(ent.getValue() == nullObject) {
				ent.setValue(null);
			}
		}
		
		return entrys;
	}

	@Override
	public V get(Object key) {
		if(key == null) { key = nullObject; }

		V retval = super.get(key);
		if (retval == nullObject) {
			return null;
		}
		return retval;
	}

	@Override
	public Set<K> keySet() {
		final Map<K, V> map = new HashMap<K, V>(this);

		if (map.containsKey(nullObject)) {
			V v = map.remove(nullObject);
			map.put(null, v == nullObject ? null : v);
		}
		
		return map.keySet();
	}

	@Override
	public V put(K key, V value) {
		if(key == null) { key = (K) nullObject; }
		if(value == null) { value = (V) nullObject; }

		V retval =  super.put(key, value);
		if(retval == nullObject) {
			return null;
		}
		return retval;
	}
	
	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		for (K key : map.keySet()) {
			V value = map.get(key);

			if (value == null) {
				value = (V) nullObject;
			}
			if (key == null) {
				key = (K) nullObject;
			}

			super.put(key, value);
		}
	}

	@Override
	public V remove(Object key) {
		if(key == null) { key = nullObject; }

		V retval =  super.remove(key);
		if(retval == nullObject) {
			return null;
		}
		return retval;
	}

	@Override
	public Collection<V> values() {
		Collection<V> vars = new ArrayList<V>(super.values());
		// Each sentinel is removed and a null is appended at the end, so element order shifts, for
		// example [a, sentinel, b] becomes [a, b, null].
		while (vars.contains(nullObject)) {
			vars.remove(nullObject);
			vars.add(null);
		}
		return vars;
	}
}
