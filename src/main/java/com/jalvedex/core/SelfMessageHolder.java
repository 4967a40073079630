/*
 * Looks up the avatar and text views of a row once, when the holder is built, resolving the ids by
 * name through ResourceIds.
 */
package com.jalvedex.core;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.view.LazyImageView;

/**
 * Views of a ppy_message_self row.
 */
public final class SelfMessageHolder
{
  public LazyImageView imageView;
  public TextView messageView;

  public SelfMessageHolder(View view)
  {
    this.imageView = (LazyImageView)view.findViewById(ResourceIds.id("message_avatar"));
    this.messageView = (TextView)view.findViewById(ResourceIds.id("message_text"));
  }
}
