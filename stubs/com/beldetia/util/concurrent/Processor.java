/*
 * Stand-in for the maker's concurrent processor, which can't be had: runs the workers on their own
 * threads, each worker on one input at a time, and returns the results in input order.
 */
package com.beldetia.util.concurrent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Processor<I, O> implements Iterator<O> {

    private final Iterator<I> input;
    private final BlockingQueue<Worker<I, O>> idle;
    private final ExecutorService executor;
    private final Deque<Future<O>> pending = new ArrayDeque<>();
    private final int workerCount;

    public Processor(Iterator<I> input, Worker<I, O>[] workers) {
        this.input = input;
        this.workerCount = workers.length;
        this.idle = new ArrayBlockingQueue<>(workers.length);
        for (Worker<I, O> worker : workers) {
            idle.add(worker);
        }
        this.executor = Executors.newFixedThreadPool(workers.length, r -> {
            Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        });
        fill();
    }

    /** Starts inputs while fewer than twice the worker count are pending. */
    private void fill() {
        while (pending.size() < 2 * workerCount && input.hasNext()) {
            I item = input.next();
            pending.add(CompletableFuture.supplyAsync(() -> run(item), executor));
        }
        if (pending.isEmpty()) {
            executor.shutdown();
        }
    }

    private O run(I item) {
        Worker<I, O> worker;
        try {
            worker = idle.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        try {
            return worker.process(item);
        } finally {
            idle.add(worker);
        }
    }

    @Override
    public boolean hasNext() {
        return !pending.isEmpty();
    }

    @Override
    public O next() {
        if (pending.isEmpty()) {
            throw new NoSuchElementException();
        }
        try {
            O result = pending.poll().get();
            fill();
            return result;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
