/*
 * Runnable that hands one piece of content and its callback to OccupiedTiles.send. All instances
 * share one static lock, so their sends run one after another.
 */
package com.vellazo.sdk.statistics;

import android.util.Log;

final class MessageSender
  implements Runnable
{
  /**
   * Static, so a single lock is shared by every MessageSender, whatever thread runs it.
   */
  private static final Object lock = new Object();
  private ResponseCallback callback;
  private String content;

  MessageSender(String content, ResponseCallback callback)
  {
    this.callback = callback;
    this.content = content;
  }

  @Override
  public final void run()
  {
    try
    {
      // only one message is sent at a time
      synchronized (lock)
      {
        OccupiedTiles.send(this.content, this.callback);
      }
    }
    catch (Exception e)
    {
      // Exceptions are only logged; this catch does not call the callback itself.
      Log.e("SDK", "Exception occurred when sending message.");
    }
  }
}
