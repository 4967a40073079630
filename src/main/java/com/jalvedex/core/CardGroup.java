/*
 * Holds a named group of chat cards in a list that every list-touching method guards with the
 * object's lock, plus an icon, a header flag and a list of actions. Cards enter through add, which
 * skips duplicates, or insertSort, which keeps the compareTo order. Notifications flow from each
 * card to the group in fireAllDataStateChanged, and toList hands out a snapshot for use outside
 * the lock.
 */
package com.jalvedex.core;

import android.graphics.drawable.Drawable;

import com.jalvedex.view.Action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardGroup<T extends ChatCard> extends DataSource implements Serializable
{
  /**
   * insertSort only finds the right slot if this list is already in compareTo order, so after add
   * calls, run sort before the next insertSort.
   */
  protected ArrayList<T> items = new ArrayList();
  private transient Drawable icon;
  private String name = "";
  private boolean reserveGroupHeader = true;
  protected List<Action> actions;

  public synchronized boolean add(T card)
  {
    // Duplicates are found with equals by a linear scan; a repeated card leaves the list unchanged
    // and returns false.
    if (this.items.contains(card))
      return false;
    this.items.add(card);
    return true;
  }

  public synchronized void clear()
  {
    this.items.clear();
  }

  public synchronized boolean contains(T card)
  {
    return this.items.contains(card);
  }

  /**
   * One card throwing is logged and does not stop the others; the group fires its own change only
   * after every card has been notified.
   */
  public synchronized void fireAllDataStateChanged()
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      ChatCard item = this.items.get(i);
      try
      {
        item.fireDataStateChanged();
      }
      catch (Exception e)
      {
        Logger.e(e, "Failed to relay state changed");
      }
    }
    fireDataStateChanged();
  }

  public synchronized T get(int pos)
  {
    return this.items.get(pos);
  }

  public List<Action> getActions()
  {
    return this.actions;
  }

  public Drawable getIcon()
  {
    return this.icon;
  }

  public String getLabel()
  {
    // The name and current size fill the "%s (%d)" pattern, so a group named Friends with 3 cards
    // gets a label built from "Friends" and 3.
    return ReflectUtil.format("%s (%d)", new Object[] { getName(), Integer.valueOf(size()) });
  }

  public String getName()
  {
    return this.name;
  }

  public synchronized int indexOf(T card)
  {
    return this.items.indexOf(card);
  }

  public synchronized void insertSort(T card)
  {
    // binarySearch returns -(insertion point) - 1 when absent, e.g. -3 means insert at 2. A card
    // that compares equal (same online/offline side and same title) counts as present and is not
    // added.
    int index = Collections.binarySearch(this.items, card);
    if (index < 0)
    {
      this.items.add(-index - 1, card);
    }
  }

  public boolean isReserveGroupHeader()
  {
    return this.reserveGroupHeader;
  }

  public synchronized T remove(int index)
  {
    return this.items.remove(index);
  }

  public synchronized boolean remove(T card)
  {
    return this.items.remove(card);
  }

  public synchronized boolean sectionHeaderVisible()
  {
    // The header shows when the group has cards, or, if reserveGroupHeader is set, even when it is
    // empty.
    return (this.items.size() > 0) || (this.reserveGroupHeader);
  }

  public synchronized void setCardStates(int state)
  {
    for (int i = 0; i < this.items.size(); i++)
      this.items.get(i).setState(state);
  }

  public void setIcon(Drawable icon)
  {
    this.icon = icon;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setReserveGroupHeader(boolean reserveGroupHeader)
  {
    this.reserveGroupHeader = reserveGroupHeader;
  }

  public synchronized int size()
  {
    return this.items.size();
  }

  public synchronized void sort()
  {
    Collections.sort(this.items);
  }

  public synchronized ArrayList<T> toList()
  {
    // A copy, so callers can iterate without holding the lock while the group changes.
    return new ArrayList(this.items);
  }
}
