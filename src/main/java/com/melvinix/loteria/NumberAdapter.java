/*
 * Binds ResultEntry items to list_item rows, one row per draw. Each bind hides every optional
 * view, then shows and fills only what the entry's type needs. Types 1 to 3 get six numbered balls
 * plus winner text, and all but type 2 also get a multiplier. Pega types 4 to 6 get one ball per
 * digit for the day number and, when present, the night number. Dates arrive as yyyy-MM-dd and are
 * shown as Spanish "d MMM yyyy", and a non-null listener both handles row clicks and turns on game
 * titles.
 */
package com.melvinix.loteria;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import common.ResultEntry;

public class NumberAdapter
  extends RecyclerView.Adapter
{
  /**
   * Used only to look up string resources.
   */
  Context context;
  Calendar cutoffCalendar;
  /**
   * Display format; the Spanish locale gives Spanish month abbreviations.
   */
  SimpleDateFormat dateFormat;
  /**
   * Parses the server's dates with a fixed US locale, so parsing does not depend on the device
   * locale.
   */
  SimpleDateFormat isoDateFormat;
  /**
   * The activity's own list; the owner changes it and calls notifyDataSetChanged.
   */
  ArrayList items;
  /**
   * When null, rows have no title and a transparent background.
   */
  View.OnClickListener listener;
  
  NumberAdapter(Context context, ArrayList items, View.OnClickListener listener)
  {
    this.context = context;
    this.items = items;
    this.listener = listener;
    dateFormat = new SimpleDateFormat("d MMM yyyy", new Locale("es", "ES"));
    isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    // Draws from this date on get the red last ball
    cutoffCalendar = Calendar.getInstance();
    // Midnight, 25 May 2016, in the device's default time zone.
    cutoffCalendar.set(Calendar.YEAR, 2016);
    cutoffCalendar.set(Calendar.MONTH, Calendar.MAY);
    cutoffCalendar.set(Calendar.DAY_OF_MONTH, 25);
    cutoffCalendar.set(Calendar.HOUR_OF_DAY, 0);
    cutoffCalendar.set(Calendar.MINUTE, 0);
    cutoffCalendar.set(Calendar.SECOND, 0);
    cutoffCalendar.set(Calendar.MILLISECOND, 0);
  }
  
  @Override
  public int getItemCount()
  {
    return items.size();
  }
  
  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView)
  {
    super.onAttachedToRecyclerView(recyclerView);
  }
  
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    bindItem((NumberViewHolder)holder, position);
  }
  
  /**
   * Recycled holders keep the visibility left by their previous row, so every optional view is
   * hidden first and shown again only as the type requires; topBall1 and topBall2 are never
   * hidden.
   */
  public void bindItem(NumberViewHolder holder, int position)
  {
    ResultEntry entry = (ResultEntry)items.get(position);
    holder.topBall3.setVisibility(View.GONE);
    holder.topBall4.setVisibility(View.GONE);
    holder.topBall5.setVisibility(View.GONE);
    holder.topBall6.setVisibility(View.GONE);
    holder.bottomBall1.setVisibility(View.GONE);
    holder.bottomBall2.setVisibility(View.GONE);
    holder.bottomBall3.setVisibility(View.GONE);
    holder.bottomBall4.setVisibility(View.GONE);
    holder.bottomBall5.setVisibility(View.GONE);
    holder.bottomBall6.setVisibility(View.GONE);
    holder.winner.setVisibility(View.GONE);
    holder.dayIcon.setVisibility(View.GONE);
    holder.nightIcon.setVisibility(View.GONE);
    holder.multiplier.setVisibility(View.GONE);
    String titleText;
    if (listener != null)
    {
      switch (entry.getType())
      {
      case 1: 
        titleText = context.getString(R.string.loto);
        break;
      case 2: 
        titleText = context.getString(R.string.revancha);
        break;
      case 3: 
        titleText = context.getString(R.string.powerball);
        break;
      case 4: 
        titleText = context.getString(R.string.pega_x, 2);
        break;
      case 5: 
        titleText = context.getString(R.string.pega_x, 3);
        break;
      case 6: 
        titleText = context.getString(R.string.pega_x, 4);
        break;
      default: 
        titleText = "";
        break;
      }
    }
    else
    {
      titleText = "";
    }
    holder.title.setText(titleText);
    boolean afterCutoff;
    try
    {
      // Example: "2016-05-25" parses to the cutoff itself and counts as after it, while
      // "2016-05-24" does not; a parse failure also counts as before.
      Date drawDate = isoDateFormat.parse(entry.getDate());
      holder.date.setText(dateFormat.format(drawDate));
      afterCutoff = drawDate.getTime() >= cutoffCalendar.getTimeInMillis();
    }
    catch (Exception e)
    {
      afterCutoff = false;
    }
    switch (entry.getType())
    {
    case 1: 
    case 2: 
    case 3: 
    {
      holder.topBall3.setVisibility(View.VISIBLE);
      holder.topBall4.setVisibility(View.VISIBLE);
      holder.topBall5.setVisibility(View.VISIBLE);
      holder.topBall6.setVisibility(View.VISIBLE);
      holder.winner.setVisibility(View.VISIBLE);
      // Numbers arrive as six dash-separated parts; parseInt then drops leading zeros, so "03"
      // shows as "3".
      String[] numbers = entry.getNumbers().split("-");
      holder.topBall1.setText(Integer.toString(Integer.parseInt(numbers[0])));
      holder.topBall2.setText(Integer.toString(Integer.parseInt(numbers[1])));
      holder.topBall3.setText(Integer.toString(Integer.parseInt(numbers[2])));
      holder.topBall4.setText(Integer.toString(Integer.parseInt(numbers[3])));
      holder.topBall5.setText(Integer.toString(Integer.parseInt(numbers[4])));
      holder.topBall6.setText(Integer.toString(Integer.parseInt(numbers[5])));
      if (entry.getType() != 2)
      {
        holder.multiplier.setText("x" + Integer.toString(entry.getMultiplier()));
        holder.multiplier.setVisibility(View.VISIBLE);
      }
      // The last ball is always red for type 3, and red for types 1 and 2 only from the cutoff
      // date on; both branches set a background so a recycled row never keeps the old colour.
      if ((entry.getType() != 3) && (!afterCutoff)) {
        holder.topBall6.setBackgroundResource(R.drawable.circle_bg);
      } else {
        holder.topBall6.setBackgroundResource(R.drawable.circle_red_bg);
      }
      holder.winner.setText(entry.getWinner() == 1 ? R.string.winner : R.string.no_winner);
      break;
    }
    // Falling through, type 6 shows ball 4 and then ball 3, type 5 shows ball 3, and all three
    // reach the shared code for balls 1 and 2.
    case 6: 
      holder.topBall4.setVisibility(View.VISIBLE);
      if (!entry.getNumbers2().isEmpty()) {
        holder.bottomBall4.setVisibility(View.VISIBLE);
      }
      // fall through
    case 5: 
      holder.topBall3.setVisibility(View.VISIBLE);
      if (!entry.getNumbers2().isEmpty()) {
        holder.bottomBall3.setVisibility(View.VISIBLE);
      }
      // fall through
    case 4: 
    {
      if (!entry.getNumbers2().isEmpty())
      {
        holder.bottomBall1.setVisibility(View.VISIBLE);
        holder.bottomBall2.setVisibility(View.VISIBLE);
      }
      // The day icon is always shown; the night icon and bottom balls need a non-empty numbers2.
      holder.dayIcon.setVisibility(View.VISIBLE);
      if (!entry.getNumbers2().isEmpty()) {
        holder.nightIcon.setVisibility(View.VISIBLE);
      }
      // Each ball shows one character, so "407" for Pega 3 becomes 4, 0, 7.
      holder.topBall1.setText(entry.getNumbers().substring(0, 1));
      holder.topBall2.setText(entry.getNumbers().substring(1, 2));
      if (entry.getNumbers2().length() >= 2)
      {
        holder.bottomBall1.setText(entry.getNumbers2().substring(0, 1));
        holder.bottomBall2.setText(entry.getNumbers2().substring(1, 2));
      }
      // Type 5 needs exactly three characters. Types 4 and 6 take the else path, where a two-digit
      // type 4 value fails the length-4 check and stops after balls 1 and 2.
      if (entry.getType() == 5)
      {
        if (entry.getNumbers().length() != 3) {
          // break leaves the switch and goes straight to the background step, so the remaining
          // balls keep whatever text they had.
          break;
        }
        holder.topBall3.setText(entry.getNumbers().substring(2, 3));
        if (entry.getNumbers2().length() != 3) {
          break;
        }
        holder.bottomBall3.setText(entry.getNumbers2().substring(2, 3));
      }
      else
      {
        // Example: type 6 with numbers "1234" and numbers2 "" fills the top row 1, 2, 3, 4 and
        // then stops, since "" is not four characters.
        if (entry.getNumbers().length() != 4) {
          break;
        }
        holder.topBall3.setText(entry.getNumbers().substring(2, 3));
        holder.topBall4.setText(entry.getNumbers().substring(3, 4));
        if (entry.getNumbers2().length() != 4) {
          break;
        }
        holder.bottomBall3.setText(entry.getNumbers2().substring(2, 3));
        holder.bottomBall4.setText(entry.getNumbers2().substring(3, 4));
      }
      break;
    }
    default: 
      break;
    }
    // Only the no-listener case changes the background; with a listener the row keeps its
    // background from the layout.
    if (listener == null) {
      holder.itemRoot.setBackgroundColor(Color.TRANSPARENT);
    }
  }
  
  @Override
  public NumberViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // attachToRoot is false because RecyclerView adds the row to the parent itself.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
    // The same listener object serves every row.
    view.setOnClickListener(listener);
    return new NumberViewHolder(view);
  }
  
  /**
   * Looks up every row view once per inflated row; bottomBall5 and bottomBall6 are only ever
   * hidden by bindItem.
   */
  public static class NumberViewHolder
    extends RecyclerView.ViewHolder
  {
    public View itemRoot;
    public TextView multiplier;
    public TextView title;
    public TextView date;
    public TextView topBall1;
    public TextView topBall2;
    public TextView topBall3;
    public TextView topBall4;
    public TextView topBall5;
    public TextView topBall6;
    public TextView bottomBall1;
    public TextView bottomBall2;
    public TextView bottomBall3;
    public TextView bottomBall4;
    public TextView bottomBall5;
    public TextView bottomBall6;
    public ImageView dayIcon;
    public ImageView nightIcon;
    public TextView winner;
    
    public NumberViewHolder(View view)
    {
      super(view);
      title = ((TextView)view.findViewById(R.id.title));
      date = ((TextView)view.findViewById(R.id.date));
      topBall1 = ((TextView)view.findViewById(R.id.balltop1));
      topBall2 = ((TextView)view.findViewById(R.id.balltop2));
      topBall3 = ((TextView)view.findViewById(R.id.balltop3));
      topBall4 = ((TextView)view.findViewById(R.id.balltop4));
      topBall5 = ((TextView)view.findViewById(R.id.balltop5));
      topBall6 = ((TextView)view.findViewById(R.id.balltop6));
      bottomBall1 = ((TextView)view.findViewById(R.id.ballbottom1));
      bottomBall2 = ((TextView)view.findViewById(R.id.ballbottom2));
      bottomBall3 = ((TextView)view.findViewById(R.id.ballbottom3));
      bottomBall4 = ((TextView)view.findViewById(R.id.ballbottom4));
      bottomBall5 = ((TextView)view.findViewById(R.id.ballbottom5));
      bottomBall6 = ((TextView)view.findViewById(R.id.ballbottom6));
      winner = ((TextView)view.findViewById(R.id.winner));
      multiplier = ((TextView)view.findViewById(R.id.mult));
      dayIcon = ((ImageView)view.findViewById(R.id.day));
      nightIcon = ((ImageView)view.findViewById(R.id.night));
      itemRoot = view.findViewById(R.id.item_root);
    }
  }
}
