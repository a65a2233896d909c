package com.cydalix.mq.queue.impl;

/**
 * The name queue implementations extend (DirectQueue does); it is {@link BaseQueue} itself.
 *
 * @param <E> the type of elements held in this queue
 */
public abstract class AbstractQueue<E> extends BaseQueue<E> {}
