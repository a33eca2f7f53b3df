/*
 * Starts sending the text typed into the given EditText. It first requests the progress dialog
 * with message 1, then calls OccupiedTiles.postComment with a SendCallback that reports back.
 */
package com.vellazo.sdk.statistics;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

final class SendClickListener
  implements View.OnClickListener
{
  final CommentActivity activity;
  private final EditText input;

  SendClickListener(CommentActivity activity, EditText input)
  {
    this.activity = activity;
    this.input = input;
  }

  @Override
  public final void onClick(View view)
  {
    String text = this.input.getText().toString();
    // Empty input does nothing: no dialog is shown and nothing is sent.
    if (!TextUtils.isEmpty(text))
    {
      // Queued before the post starts, so the handler takes 1 ahead of any 2 posted later by the
      // callback.
      this.activity.handler.sendEmptyMessage(1);
      OccupiedTiles.postComment(this.activity, text, new SendCallback(this));
    }
  }
}
