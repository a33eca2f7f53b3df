/*
 * Receives the outcome of a send started by SendClickListener and reaches the activity through
 * that listener's field. Both outcomes post message 2 to hide the progress dialog and show a
 * toast.
 */
package com.vellazo.sdk.statistics;

import android.app.Activity;
import android.widget.Toast;

import org.apache.http.HttpResponse;

final class SendCallback
  implements ResponseCallback
{
  final SendClickListener parent;

  SendCallback(SendClickListener parent)
  {
    this.parent = parent;
  }

  @Override
  public final void onFailure()
  {
    Toast.makeText(this.parent.activity.getApplicationContext(), "发送失败", Toast.LENGTH_SHORT).show();
    this.parent.activity.handler.sendEmptyMessage(2);
  }

  @Override
  public final void onSuccess(HttpResponse response)
  {
    this.parent.activity.handler.sendEmptyMessage(2);
    Toast.makeText(this.parent.activity.getApplicationContext(), "发送成功", Toast.LENGTH_SHORT).show();
    // On failure the activity stays open for another try.
    this.parent.activity.setResult(Activity.RESULT_OK);
    this.parent.activity.finish();
  }
}
