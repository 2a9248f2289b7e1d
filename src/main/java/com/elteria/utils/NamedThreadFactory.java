/*
 * Creates non-daemon threads named from a given prefix plus a counter, each with the shared
 * GeneralExceptionHandler installed for uncaught exceptions.
 */
package com.elteria.utils;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {

    public static NamedThreadFactory make(String name) {
       return new NamedThreadFactory(name);
    }

	public NamedThreadFactory(String name) {
		    this.name = name;
		  }
		  
	/**
	 * The counter is static, so all factories share it: factories "io" and "db" used alternately
	 * give io-0, db-1, io-2.
	 */
	private static final AtomicInteger threadNum = new AtomicInteger();
	private String name;
		  
	@Override
	public Thread newThread(Runnable r) {
		Thread t = Executors.defaultThreadFactory().newThread(r);
		t.setName(this.name+"-"+threadNum.getAndIncrement());
		t.setDaemon(false);
		t.setUncaughtExceptionHandler(GeneralExceptionHandler.getInstance());
		return t;
	}
	
}
