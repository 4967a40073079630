/*
 * Feeds a list view with the messages of one ChatCard, set by refreshWithCard, which also tells
 * the list to redraw. getView picks a layout by message type (1 system, 2 own, 3 from another
 * user) and keeps a view holder in each row's tag for reuse. Tapping the app icon on another
 * user's message opens that app's URL, and tapping a row with an image URL shows the image in a
 * dialog. The count, item and view type fall back to 0 or null while no card or message list is
 * set.
 */
package com.jalvedex.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.jalvedex.view.AppIconView;
import com.jalvedex.view.BasePausableAdapter;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.LazyImageView;

public final class ChatAdapter extends BasePausableAdapter
  implements View.OnClickListener, AdapterView.OnItemClickListener
{
  private Context context;
  /**
   * Null until refreshWithCard is first called.
   */
  private ChatCard card;
  private LayoutInflater inflater;

  public ChatAdapter(Context context)
  {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
  }

  public final int getCount()
  {
    return (this.card != null) && (this.card.messages != null) ? this.card.messages.size() : 0;
  }

  public final Object getItem(int position)
  {
    return (this.card != null) && (this.card.messages != null) ? this.card.messages.get(position) : null;
  }

  public final long getItemId(int position)
  {
    return position;
  }

  /**
   * The message type doubles as the view type, so types 1 to 3 and the fallback 0 must all stay
   * below getViewTypeCount().
   */
  public final int getItemViewType(int position)
  {
    if (this.card == null)
    {
      Logger.e("invalid card states in getItemViewType: card is null");
    }
    else if ((position > 0) && ((this.card.messages == null) || (this.card.messages.size() <= position)))
    {
      Logger.e("invalid card message states: %d, %s", new Object[] { Integer.valueOf(position), this.card.messages });
    }
    return (this.card != null) && (this.card.messages != null) ? this.card.messages.get(position).type : 0;
  }

  public final View getView(int position, View convertView, ViewGroup parent)
  {
    View view = convertView;
    try
    {
      if ((this.card != null) && (this.card.messages != null))
      {
        ChatMessage message = this.card.messages.get(position);
        switch (message.type)
        {
        case 1:
          // A recycled row of another kind fails the instanceof test, so a fresh layout is
          // inflated and its holder stored in the tag.
          if ((convertView == null) || (!(convertView.getTag() instanceof SystemMessageHolder)))
          {
            convertView = this.inflater.inflate(ResourceIds.layoutID("message_system"), null);
            convertView.setTag(new SystemMessageHolder(convertView));
          }
          SystemMessageHolder systemMessageHolder = (SystemMessageHolder)convertView.getTag();
          systemMessageHolder.messageView.setText(message.text);
          view = convertView;
          break;
        case 2:
          if ((convertView == null) || (!(convertView.getTag() instanceof SelfMessageHolder)))
          {
            convertView = this.inflater.inflate(ResourceIds.layoutID("message_self"), null);
            convertView.setTag(new SelfMessageHolder(convertView));
          }
          SelfMessageHolder selfMessageHolder = (SelfMessageHolder)convertView.getTag();
          selfMessageHolder.imageView.refreshWithCard(message.sender);
          selfMessageHolder.messageView.setText(message.text);
          view = convertView;
          break;
        case 3:
          if ((convertView == null) || (!(convertView.getTag() instanceof AppViewHolder)))
          {
            convertView = this.inflater.inflate(ResourceIds.layoutID("message_friend"), null);
            AppViewHolder appViewHolder = new AppViewHolder(convertView);
            // The click listener is attached once at inflate time, because the holder and its icon
            // are reused for later rows.
            appViewHolder.appIcon.setOnClickListener(this);
            convertView.setTag(appViewHolder);
          }
          AppViewHolder appViewHolder = (AppViewHolder)convertView.getTag();
          appViewHolder.appIcon.setApp(message.appId);
          // An appId above 0 shows the icon; 0 or less hides it with GONE, which also frees its
          // space.
          appViewHolder.appIcon.setVisibility(message.appId > 0 ? View.VISIBLE : View.GONE);
          appViewHolder.imageView.refreshWithCard(message.sender);
          appViewHolder.messageView.setText(message.text);
          view = convertView;
          break;
        default:
          Logger.e("unknown message type " + message.type);
          // An unknown type keeps convertView as it is, which may be null here.
          view = convertView;
          break;
        }
      }
    }
    catch (Exception e)
    {
      Logger.e(e, "Failed in ChatAdapter.getView");
      view = convertView;
    }
    if (view == null)
      view = new View(this.context);
    return view;
  }

  public final int getViewTypeCount()
  {
    // Four types cover the values 0 to 3 that getItemViewType can return.
    return 4;
  }

  public final boolean hasStableIds()
  {
    return false;
  }

  public final void onClick(View v)
  {
    if ((v instanceof AppIconView))
    {
      AppIconView appIconView = (AppIconView)v;
      if (appIconView.getAppID() > 0)
      {
        // The app id keys AppContext.appUrls; a missing or empty URL means the tap does nothing.
        String appUrl = AppContext.appUrls.get(appIconView.getAppID());
        if (!ReflectUtil.isEmpty(appUrl))
          PapayaUtils.openExternalUri(this.context, appUrl);
      }
    }
  }

  public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    try
    {
      if (this.card.messages != null)
      {
        ChatMessage message = this.card.messages.get(position);
        if (!ReflectUtil.isEmpty(message.imageUrl))
        {
          LazyImageView imgView = new LazyImageView(this.context);
          imgView.setImageUrl(message.imageUrl);
          new CustomDialog.Builder(this.context).setView(imgView).create().show();
        }
      }
    }
    catch (Exception exp)
    {
      Logger.e(exp, "Failed in onItemClick");
    }
  }

  public final void refreshWithCard(ChatCard card)
  {
    this.card = card;
    notifyDataSetChanged();
  }
}
