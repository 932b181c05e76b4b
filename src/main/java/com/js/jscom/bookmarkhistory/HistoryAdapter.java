/*
 * Shows browsing history from a database cursor in a RecyclerView and handles taps on its rows.
 * The cursor's columns are read by index: 0 id, 1 title, 2 URL, 3 a timestamp string and 4 a JSON
 * string that may hold a window "name". A tap sends the row's URL and title back to the hosting
 * BookmarkHistoryActivity. A long press opens a menu to open, open with the flag set, copy or
 * delete the entry. Deleting asks the activity's HistoryListView to reload its cursor, and that
 * list swaps it in through changeCursor.
 */
package com.js.jscom.bookmarkhistory;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.js.jscom.DbAdapter;
import com.js.jscom.R;
import com.js.jscom.utils.BasicDialogBuilder;
import com.js.jscom.utils.MyUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import json.JSONObjectFixed;

class HistoryAdapter
        extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
    private Context context;
    private BookmarkHistoryActivity activity;
    private Cursor cursor;

    SimpleDateFormat outformat;
    SimpleDateFormat informat;

    public HistoryAdapter(Context context, Cursor cursor) {
        this.context = context;
        // The context must be a BookmarkHistoryActivity, or this cast throws. Clicks report their
        // results to that activity.
        activity = (BookmarkHistoryActivity) context;
        this.cursor = cursor;
        // Timestamps are read in the informat pattern, with a 'T' separator and milliseconds. They
        // are shown in the outformat pattern, with a space and no milliseconds.
        outformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        informat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    }

    /**
     * The old cursor is closed only after the new one is installed, so nothing reads a closed
     * cursor; the same cursor passed again stays open.
     */
    public void changeCursor(Cursor cursor) {
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        if (oldCursor != null && oldCursor != cursor) {
            oldCursor.close();
        }
        notifyDataSetChanged();
    }

    @Override
    public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                      int viewType) {
        // A null parent means the row's layout params come from RecyclerView's defaults and not
        // from the XML root.
        View convertView = View.inflate(context, R.layout.bookmarkhistory_histotyrow, null);
        HistoryAdapter.ViewHolder holder = new HistoryAdapter.ViewHolder(convertView);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are attached once per holder, so the row is looked up at click time. A
                // negative position means the holder is no longer bound, such as during a data
                // change, and the click is dropped.
                int pos = holder.getBindingAdapterPosition();
                if (pos < 0) {
                    return;
                }

                if (cursor != null) {
                    if (cursor.moveToPosition(pos)) {
                        // Column 2 is the URL and column 1 the title. The first argument false
                        // selects the plain open, and the menu's second item passes true.
                        String url = cursor.getString(2);
                        String title = cursor.getString(1);
                        activity.finishAndReturnUrl(false, url, title);
                    }
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int pos = holder.getBindingAdapterPosition();
                if (pos < 0) {
                    return false;
                }

                if (cursor != null) {
                    if (cursor.moveToPosition(pos)) {
                        // The row values are copied into final locals before the dialog opens. A
                        // later refresh may move or replace the cursor, so these copies keep the
                        // chosen entry.
                        final int id = cursor.getInt(0);
                        final String title = cursor.getString(1);
                        final String url = cursor.getString(2);
                        new BasicDialogBuilder(context)
                                .setItems(R.array.History_Item_LongClick,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                // The menu choice index maps by position to the
                                                // History_Item_LongClick array. Any index above 3
                                                // does nothing.
                                                if (which == 0) {
                                                    activity.finishAndReturnUrl(false, url, title);
                                                } else if (which == 1) {
                                                    activity.finishAndReturnUrl(true, url, title);
                                                } else if (which == 2) {
                                                    MyUtils.copyTextToClipboard(context, url,
                                                            context.getString(R.string.EditBookmarkActivity_CopySuccess));
                                                } else if (which == 3) {
                                                    // If the delete fails, the error is only printed.
                                                    // The list is still reloaded below.
                                                    try {
                                                        DbAdapter dba = DbAdapter.getInstanse(context);
                                                        dba.open();
                                                        dba.deleteFromHistory(id);
                                                        dba.close();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                    ((HistoryListView)activity.historypage.findViewById(R.id.bookmarkhistory_history_listview)).fillData();
                                                }
                                            }

                                        }).create().show();
                        // Returning true consumes the long press, so no normal click fires after
                        // it. When the row cannot be read, false lets the event go on.
                        return true;
                    }
                }
                return false;
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(HistoryAdapter.ViewHolder holder, int position) {
        if (cursor != null) {
            if (cursor.moveToPosition(position)) {
                // The row id is stored as a tag on the title view, as the value of column 0.
                holder.titleView.setTag(cursor.getInt(0));
                holder.titleView.setText(cursor.getString(1));
                holder.urlView.setText(cursor.getString(2));
                // If the timestamp does not match informat, the date view keeps whatever text it
                // had from earlier use of this holder.
                try {
                    holder.dateView.setText(outformat.format(
                            informat.parse(cursor.getString(3))));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String windowname = null;
                try {
                    // Any failure, such as a null or malformed column 4 or a missing "name",
                    // leaves windowname null, so the extra line is cleared.
                    JSONObjectFixed json = new JSONObjectFixed(cursor.getString(4));
                    windowname = json.getString("name");
                } catch (Exception e) {
                }
                if (windowname != null) {
                    holder.extraView.setText(context.getString(R.string.window_name) +
                            ":" + windowname);
                } else {
                    holder.extraView.setText(null);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Before the first cursor arrives, the list shows no rows.
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Looks up the four row text views once, when the holder is created, so binds do not repeat
     * findViewById.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder {
        View itemView;
        TextView titleView;
        TextView urlView;
        TextView dateView;
        TextView extraView;

        public ViewHolder(View view) {
            super(view);
            itemView = view;
            titleView = itemView.findViewById(R.id.HistoryRow_Title);
            urlView = itemView.findViewById(R.id.HistoryRow_Url);
            dateView = itemView.findViewById(R.id.HistoryRow_Date);
            extraView = itemView.findViewById(R.id.HistoryRow_Extra);
        }
    }
}
