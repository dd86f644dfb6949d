package com.motorola.groupimageviewer;

import java.util.ArrayList;

class SomewhatFairLock
{
     private Object mSync = new Object();
     private boolean mLocked = false;
     private ArrayList<Thread> mWaiting = new ArrayList<Thread>();

     void lock()
     {
         synchronized(mSync)
         {
             while (mLocked)
             {
                 try
                 {
                     mWaiting.add(Thread.currentThread());
                     mSync.wait();
                     // Only the thread at the head of mWaiting breaks out after waking, and only
                     // while the lock is free; the rest recheck mLocked and wait again.
                     if (!mLocked && mWaiting.get(0) == Thread.currentThread()) {
                         mWaiting.remove(0);
                         break;
                     }
                 }
                 catch (InterruptedException e)
                 {
                     // interrupted while waiting: keep trying to acquire
                 }
             }

             mLocked = true;
         }
     }

     void unlock()
     {
         synchronized(mSync)
         {
             mLocked = false;
             // notifyAll so the head waiter is sure to wake.
             mSync.notifyAll();
         }
     }
}
