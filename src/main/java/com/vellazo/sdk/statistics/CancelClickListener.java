package com.vellazo.sdk.statistics;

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
    // 0 is Activity.RESULT_CANCELED, the counterpart of the -1 set after a send succeeds.
    this.activity.setResult(0);
    this.activity.finish();
  }
}
