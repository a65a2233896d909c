/*
 * FIFO blocking queue that ignores an element already waiting in it. A HashSet records membership,
 * a LinkedList keeps order, and one fair ReentrantLock guards both along with a separate count.
 * take blocks on the notEmpty condition until count is positive, and add signals that condition
 * only when the element was new. Once an element is taken or drained, it may be added again.
 */
package com.cydalix.mq.broker;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoDupBlockingQueue<E> {
    static private final Logger logger = LoggerFactory.getLogger(NoDupBlockingQueue.class);
    
    private final Set<E> set = new HashSet<>();
    private final ReentrantLock lock;
    private final Condition notEmpty;
    private final LinkedList<E> list = new LinkedList<>();
    private int count = 0;
    
    public NoDupBlockingQueue(){
        // A fair lock hands the lock to waiting threads in arrival order.
        lock = new ReentrantLock(true);
        notEmpty = lock.newCondition();
    }
    
    public E take() throws InterruptedException {
        // lockInterruptibly lets a thread waiting for the lock be interrupted, just as await
        // allows while waiting for items.
        lock.lockInterruptibly();
        try {
            while (count == 0) {
                notEmpty.await();
            }
            final E item = list.poll();
            set.remove(item);
            --count;
            return item;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Membership is checked in the set first, so removing an absent element skips the list
     * entirely. A present element is removed with a linear LinkedList scan.
     */
    public boolean remove(Object o) {
        lock.lock();
        try {
            if(!set.remove(o))
                return false;
            list.remove(o);
            --count;
            return true;
        } finally {
            lock.unlock();
        }
    }
    
    public boolean add(E e) {
        lock.lock();
        try {
            // A duplicate returns false without signalling, so no waiting taker is woken for an
            // element that is already queued.
            if(!set.add(e))
                return false;
            list.offer(e);
            ++count;
            notEmpty.signal();
            return true;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Moves every waiting element into c in FIFO order without blocking, and clears the set so
     * those elements can be added again. It returns how many elements moved, which is 0 when the
     * queue is empty.
     */
    public int drainTo(Collection<? super E> c) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        lock.lock();
        try {
            int n = 0;
            for (int  i = 0, max = count; i < max; i++) {
                E item = list.poll();
                c.add(item);
                set.remove(item);
                n++;
            }
            if (n > 0) {
                count = 0;
            }
            return n;
        } finally {
            lock.unlock();
        }
    }
    
    public int size() {
        lock.lock();
        try {
            int setSize = set.size();
            int queueSize = list.size();
            
            if(setSize != queueSize){
                logger.error("{} != {}. THIS SHOULD NEVER HAPPEN.", setSize, queueSize);
            }
            return count;
        } finally {
            lock.unlock();
        }
    }
    
}
