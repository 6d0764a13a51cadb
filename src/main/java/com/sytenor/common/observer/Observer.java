/*
 * Callback for Observable.notifyObservers, receiving the source and the argument passed to it,
 * which may be null.
 */
package com.sytenor.common.observer;

public interface Observer<T> {
	public void onChanged(Observable<T> observable, Object data);
}
