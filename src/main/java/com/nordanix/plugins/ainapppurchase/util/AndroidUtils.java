package com.nordanix.plugins.ainapppurchase.util;

import android.os.Handler;
import android.os.Looper;

import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AndroidUtils
{
  public static void runOnUIThreadBlocking(Runnable runnable) throws ExecutionException, InterruptedException
  {
    Preconditions.checkNotNull(runnable, "runnable == null");

    // Running inline here matters: posting and waiting from the UI thread itself would never
    // return.
    if (isOnUIThread())
    {
      //already UI thread just run the code
      runnable.run();
    }
    else
    {
      //wrap runnable in FutureTask so we can run it on the main thread and wait for it to return.
      FutureTask<?> futureTask = new FutureTask<>(runnable, null);
      runOnUIThreadImpl(futureTask);
      // Blocks until the main thread has run the task; an exception thrown by the runnable comes
      // back wrapped in ExecutionException, and calling this while the main thread waits on the
      // caller would deadlock.
      futureTask.get();
    }
  }

  private static void runOnUIThreadImpl(Runnable futureTask)
  {
    Handler handler = new Handler(Looper.getMainLooper());
    handler.post(futureTask);
  }


  private static boolean isOnUIThread()
  {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }
}
