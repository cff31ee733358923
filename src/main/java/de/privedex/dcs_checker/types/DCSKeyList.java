package de.privedex.dcs_checker.types;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A list of values addressed by string key. keyList maps each key to its value's index in valList,
 * so values keep insertion order.
 */
public class DCSKeyList<E> {
	private final ContentValues keyList;
	private final List<E> valList;

	public DCSKeyList() {
		keyList = new ContentValues();
		valList = new ArrayList<E>();
	}

	/**
	 * 
	 * @param pKey
	 * @return
	 */
	public boolean containsKey(String pKey) {
		return keyList.containsKey(pKey);
	}

	/**
	 * 
	 * @param pKey
	 * @return
	 */
	public boolean containsKey(Integer pKey) {
		// Integer keys are stored as their string, so put(1, v) and put("1", v) hit the same
		// entry.
		return containsKey(pKey.toString());
	}

	/**
	 * 
	 * @return set of available keys
	 */
	public Set<String> keySet() {
		return keyList.keySet();
	}

	/**
	 * 
	 * @param pKey
	 * @param pValue
	 */
	public void put(String pKey, E pValue) {
		// Replacing a value keeps its original position. There is no removal, so stored indexes
		// stay valid until clear().
		if (keyList.containsKey(pKey)) {
			valList.set(keyList.getAsInteger(pKey), pValue);
		} else {
			valList.add(pValue);
			keyList.put(pKey, valList.size()-1);
		}
	}

	/**
	 * 
	 * @param pKey
	 * @param pValue
	 */
	public void put(Integer pKey, E pValue) {
		put(pKey.toString(), pValue);
	}

	/**
	 * 
	 * @param pKey
	 * @return
	 */
	public E get(String pKey) {
		return get(pKey, null);
	}

	/**
	 * 
	 * @param pKey
	 * @param pDefault
	 * @return
	 */
	public E get(String pKey, E pDefault) {
		E res;
		if (keyList.containsKey(pKey)) {
			res = valList.get(keyList.getAsInteger(pKey));
		} else {
			res = pDefault;
		}
		return res;
	}

	/**
	 * 
	 * @param pKey
	 * @return
	 */
	public E get(Integer pKey) {
		return get(pKey, null);
	}

	/**
	 * 
	 * @param pKey
	 * @param pDefault
	 * @return
	 */
	public E get(Integer pKey, E pDefault) {
		return get(pKey.toString(), pDefault);
	}

	/**
	 * 
	 * @param pPos
	 * @return
	 */
	public E getFromPosition(Integer pPos) {
		// Position follows the order of each key's first put, unlike keySet(), which follows
		// ContentValues order.
		return valList.get(pPos);
	}


	public void clear() {
		valList.clear();
		keyList.clear();
	}

	/**
	 * 
	 * @return
	 */
	public int size() {
		// Equals the size of valList, since each key has exactly one slot.
		return keyList.size();
	}

	@Override
	public String toString() {
		String res = "";

		for (String key : this.keySet()) {
			// A null value makes this throw.
			res += "{" + this.get(key).toString() + "},";
		}

		return res;
	}
}
