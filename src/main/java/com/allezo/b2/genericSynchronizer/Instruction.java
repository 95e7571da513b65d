package com.allezo.b2.genericSynchronizer;

import java.util.Map;

/**
 * An instruction from the Eesy server; executing it gives the response that is delivered back.
 */
public abstract class Instruction {
    private final int id;

    protected Instruction(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public abstract Map<String, Object> execute();
}
