/*
 * Chat card for one group, always created online (state 1) with a fixed default icon; admins see
 * an administrator subtitle, others the description. getUserCard returns the same member card for
 * a user id for as long as something still holds it.
 */
package com.jalvedex.core;

import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

public final class GroupCard extends ChatCard
{
  public int groupId;
  public String name;
  public String description;
  public boolean admin;
  public int flags;
  /**
   * Keyed by user id and holding weak references, so unused member cards can be collected; a
   * lookup that finds a cleared reference drops that entry and builds a new card.
   */
  private SparseArray<WeakReference<MemberCard>> userCardCache;

  public GroupCard()
  {
    this.state = 1;
  }

  public final Drawable getDefaultDrawable()
  {
    return AppContext.getDrawable("chatgroup_default_1");
  }

  public final boolean isGrayScaled()
  {
    return false;
  }

  public final CharSequence getSubtitle()
  {
    return this.admin ? AppContext.getString("administrator") : this.description;
  }

  public final String getTimeLabel()
  {
    return null;
  }

  public final String getTitle()
  {
    return this.name;
  }

  public final MemberCard getUserCard(int userID, String userName)
  {
    if (this.userCardCache == null)
      this.userCardCache = new SparseArray();
    MemberCard userCard = null;
    WeakReference<MemberCard> ref = this.userCardCache.get(userID);
    if (ref != null)
    {
      userCard = ref.get();
      if (userCard == null)
        this.userCardCache.remove(userID);
    }
    if (userCard == null)
    {
      userCard = new MemberCard();
      userCard.userId = userID;
      userCard.name = userName;
      this.userCardCache.put(userID, new WeakReference(userCard));
    }
    // The name is written on cache hits too, so the latest name passed in always wins.
    userCard.name = userName;
    return userCard;
  }
}
