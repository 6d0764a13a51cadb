/*
 * Keeps a set of observers for a value fixed at construction. notifyObservers calls each
 * observer's onChanged with an argument the caller supplies. All methods lock the instance, so the
 * callbacks run while the lock is held.
 */
package com.sytenor.common.observer;

import java.util.ArrayList;
import java.util.Hashtable;

@SuppressWarnings("rawtypes")
public class Observable<T> {
	/**
	 * Used as a set, where only the keys matter; Hashtable rejects null keys, hence the null
	 * checks.
	 */
	private Hashtable<Observer<T>, Boolean> observers = new Hashtable<Observer<T>, Boolean>();
	private T value;
	
	public Observable(T initial) {
		this.value = initial;
	}

	public synchronized T getValue() {
		return value;
	}

	public synchronized void addObserver(Observer<T> o) {
		if (o == null) {
			return;
		}
		if (!this.observers.containsKey(o)) {
			this.observers.put(o, Boolean.TRUE);
		}
	}

	public synchronized void notifyObservers(Object arg) {
		// Iterating a snapshot lets an observer add or remove observers during its own callback;
		// the order of calls is unspecified.
		for (Observer<T> o : new ArrayList<Observer<T>>(this.observers.keySet())) {
			o.onChanged(this, arg);
		}
	}

	public synchronized void notifyObservers() {
		this.notifyObservers(null);
	}

	public synchronized void removeObserver(Observer<T> o) {
		if (o == null) {
			return;
		}
		this.observers.remove(o);
	}
}
