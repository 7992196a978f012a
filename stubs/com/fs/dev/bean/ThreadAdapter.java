/*
 * Stand-in for the unavailable FS framework class, written from its callers
 * in this repository: a named thread.
 */
package com.fs.dev.bean;

public class ThreadAdapter extends Thread {

    public ThreadAdapter(String name) {
        super(name);
    }
}
