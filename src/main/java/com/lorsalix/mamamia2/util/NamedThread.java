package com.lorsalix.mamamia2.util;

/**
 * A Thread that carries a name, so it can be told apart in logs and dumps.
 */
public class NamedThread extends Thread {

    public NamedThread(String name) {
        super(name);
    }
}
