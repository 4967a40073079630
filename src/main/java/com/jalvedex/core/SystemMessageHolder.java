/*
 * Holds the single text view of a system message row, looked up once by its resource name.
 */
package com.jalvedex.core;

import android.view.View;
import android.widget.TextView;

/**
 * Views of a ppy_message_system row.
 */
public final class SystemMessageHolder
{
  public TextView messageView;

  public SystemMessageHolder(View view)
  {
    this.messageView = (TextView)view.findViewById(ResourceIds.id("message_text"));
  }
}
