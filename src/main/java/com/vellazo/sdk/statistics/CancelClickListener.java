/*
 * Ends the given CommentActivity when its view is clicked, handing RESULT_CANCELED to the activity
 * that started it.
 */
package com.vellazo.sdk.statistics;

import android.app.Activity;
import android.view.View;

final class CancelClickListener
  implements View.OnClickListener
{
  final CommentActivity activity;

  CancelClickListener(CommentActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(View view)
  {
    this.activity.setResult(Activity.RESULT_CANCELED);
    this.activity.finish();
  }
}
