/*
 * Runs queued transactions one at a time on a single worker thread, shared through a lazily
 * created singleton. appendTransaction queues a transaction and starts the worker if none is
 * running. The worker blocks on take, runs onTransact, and when that throws, it notifies
 * AsyncTransactions with TRANSACTION_ERROR. The loop ends once mStop is set or the running thread
 * is no longer mThread, and shutdown interrupts the worker to wake it.
 */
package com.netease.rpmms.im.service;

import java.util.concurrent.LinkedBlockingQueue;

public class TransactionEngine implements Runnable {
  static TransactionEngine mEngine;

  LinkedBlockingQueue<RpmmsTransaction> mTransactions;
  volatile Thread mThread;
  boolean mStop;

  private TransactionEngine() {
    mTransactions = new LinkedBlockingQueue<RpmmsTransaction>();
  }

  public static TransactionEngine getEngine() {
    if (mEngine == null) {
      mEngine = new TransactionEngine();
    }
    return mEngine;
  }

  public void appendTransaction(RpmmsTransaction tr) {
    // The null check and the thread start happen under the queue lock, so two concurrent callers
    // cannot both start a worker.
    synchronized (mTransactions) {
      mTransactions.offer(tr);
      if (mThread == null) {
        mThread = new Thread(this);
        mStop = false;
        mThread.start();
      }
    }
  }

  public void removeTransaction(RpmmsTransaction tr) {
    synchronized (mTransactions) {
      if (mTransactions.contains(tr)) {
        mTransactions.remove(tr);
      }
    }
  }

  @Override
  public void run() {
    // The identity check makes an older worker exit once it has been replaced.
    while (!mStop && mThread == Thread.currentThread()) {
      RpmmsTransaction t = null;
      try {
        t = mTransactions.take();
        if (t != null) {
          t.onTransact();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
        if (t instanceof AsyncTransaction) {
          RpmmsErrorInfo c = new RpmmsErrorInfo(RpmmsErrorInfo.TRANSACTION_ERROR);
          ((AsyncTransaction) t).notifyError(c);
        }
        RpmmsLog.log("[ERROR]TransactionEngine Exception:" + e.toString());
      }
    }
    synchronized (mTransactions) {
      // Clears the state only if this thread is still current, so it never removes a newer worker
      // started after a shutdown.
      if (mThread == Thread.currentThread()) {
        mStop = true;
        mThread = null;
      }
    }
  }

  public void shutdown() {
    mStop = true;
    if (mThread != null) {
      mThread.interrupt();
      mThread = null;
    }
  }

  public void start() {
    if (mThread == null) {
      mStop = false;
      mThread = new Thread(this);
      mThread.start();
    }
  }
}
