/*
 * Stand-in for the maker's concurrent worker, which can't be had: turns one input into one output.
 */
package com.beldetia.util.concurrent;

public abstract class Worker<I, O> {

    public abstract O process(I input);
}
