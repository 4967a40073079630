/*
 * Looks up the three views of one message row once, by resource name, so the holder can be kept
 * with the row instead of repeating the lookups. A found view of another type makes its cast
 * throw.
 */
package com.jalvedex.core;

import android.view.View;
import android.widget.TextView;

import com.jalvedex.view.AppIconView;
import com.jalvedex.view.LazyImageView;

/**
 * Views of a ppy_message_friend row: the sender's avatar, the text and the icon of the app the
 * message came from.
 */
public final class AppViewHolder
{
  public LazyImageView imageView;
  public TextView messageView;
  public AppIconView appIcon;

  public AppViewHolder(View view)
  {
    this.imageView = (LazyImageView)view.findViewById(ResourceIds.id("message_avatar"));
    this.messageView = (TextView)view.findViewById(ResourceIds.id("message_text"));
    this.appIcon = (AppIconView)view.findViewById(ResourceIds.id("message_app"));
  }
}
