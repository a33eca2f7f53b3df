package com.vellazo.sdk.statistics;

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
    // 0 is Toast.LENGTH_SHORT.
    Toast.makeText(this.parent.activity.getApplicationContext(), "发送失败", 0).show();
    this.parent.activity.handler.sendEmptyMessage(2);
  }

  @Override
  public final void onSuccess(HttpResponse response)
  {
    this.parent.activity.handler.sendEmptyMessage(2);
    Toast.makeText(this.parent.activity.getApplicationContext(), "发送成功", 0).show();
    // -1 is Activity.RESULT_OK. On failure the activity stays open for another try.
    this.parent.activity.setResult(-1);
    this.parent.activity.finish();
  }
}
