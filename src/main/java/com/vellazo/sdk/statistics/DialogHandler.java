/*
 * Shows and hides a progress dialog kept in the activity's progressDialog field, driven by message
 * codes. SendClickListener posts 1 before a send starts, and SendCallback posts 2 when the send
 * ends.
 */
package com.vellazo.sdk.statistics;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

final class DialogHandler extends Handler
{
  final CommentActivity activity;

  DialogHandler(CommentActivity activity)
  {
    this.activity = activity;
  }

  // 1 shows the progress dialog, 2 dismisses it
  @Override
  public final void handleMessage(Message message)
  {
    switch (message.what)
    {
    // Any code other than 1 or 2 is ignored.
    default:
      return;
    case 1:
      this.activity.progressDialog = new ProgressDialog(this.activity);
      this.activity.progressDialog.setMessage("发送中...");
      this.activity.progressDialog.show();
      return;
    // Case 2 leaves the switch and falls through to the dismiss code below. Clearing the field
    // means the next 1 builds a fresh dialog.
    case 2:
    }
    this.activity.progressDialog.dismiss();
    this.activity.progressDialog = null;
  }
}
