/*
 * Binds MemoItem entries to list rows that show the text and current and locked icons, reusing
 * each inflated row through a MemoViewHolder kept as its tag. Each bind attaches two click
 * handlers for that position's memo: the left area may toast, copy the text to the system
 * clipboard and start QuickSearchService and BoardClose, and the right area passes the text to
 * MemoMigiService through the "swipe" preferences. Both act only while "board_select_closing" is
 * false, and every preference read here defaults to true.
 */
package jp.gartenia.android.swipe_plus;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MemoAdapter extends ArrayAdapter<MemoItem> {
    Context context;
    private SharedPreferences prefs = null;
    LayoutInflater inflater = null;
    MemoViewHolder holder;

    public MemoAdapter(Context con, List<MemoItem> items) {
        super(con, 0, items);
        context = con;
        // MODE_MULTI_PROCESS makes the "swipe" values reload when another process changes them.
        prefs = context.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        try {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View row = convertView;
        try {

            if (row != null) {
                // A recycled row reuses the holder stored in its tag, skipping the view lookups.
                holder = (MemoViewHolder) row.getTag();
            } else {

                // Orientation is checked only when inflating; a recycled row keeps its earlier
                // layout even after rotation.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    row = inflater.inflate(R.layout.custom_layout2_memo_land, parent, false);
                } else {
                    row = inflater.inflate(R.layout.custom_layout2_memo, parent, false);
                }

                holder = new MemoViewHolder();
                holder.leftArea = (LinearLayout) row.findViewById(R.id.hidari);
                holder.textView = (TextView) row.findViewById(R.id.text10);
                holder.clipIcon = (ImageView) row.findViewById(R.id.clip_img);
                holder.lockIcon = (ImageView) row.findViewById(R.id.hogo_img);
                holder.rightArea = (LinearLayout) row.findViewById(R.id.migi);
                row.setTag(holder);

            }


            final MemoItem memo = getItem(position);
            holder.textView.setText(memo.text);

            // Current and locked are each set in both branches, so recycled rows are reset.
            if (memo.current) {
                holder.clipIcon.setVisibility(View.VISIBLE);
                holder.textView.setTypeface(Typeface.DEFAULT_BOLD);
            }

            if (!memo.current) {
                holder.clipIcon.setVisibility(View.GONE);
                holder.textView.setTypeface(Typeface.DEFAULT);
            }

            if (memo.locked) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            }

            if (!memo.locked) {
                holder.lockIcon.setVisibility(View.GONE);
            }


            // Replaced on each bind, so a recycled row always acts on the memo now at this
            // position.
            holder.leftArea.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The toast runs before, and apart from, the "board_select_closing" check, so
                    // it also shows when nothing else happens.
                    if (prefs.getBoolean("copy_message", true)) {
                        try {
                            Toast toast3 = Toast.makeText(context.getApplicationContext(), context.getString(R.string.te72), Toast.LENGTH_SHORT);
                            toast3.show();
                        } catch (Exception e3) {
                            e3.getStackTrace();
                        }
                    }

                    try {
                        if (!prefs.getBoolean("board_select_closing", true)) {
                            // Current memos skip the clipboard write but still trigger search and
                            // close.
                            if (!memo.current) {
                                ClipData.Item clipItem = new ClipData.Item(memo.text);
                                // The memo is published as plain text under the label "text_data".
                                String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                                ClipData cd = new ClipData(new ClipDescription("text_data", clipDescription), clipItem);
                                ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(cd);
                            }

                            if (prefs.getBoolean("quick_search", true)) {
                                // Kept in its own try so a failure here still lets the BoardClose
                                // start run.
                                try {
                                    context.startService(new Intent(context.getApplicationContext(), QuickSearchService.class));
                                } catch (Exception e) {
                                    e.getStackTrace();
                                }
                            }

                            if (prefs.getBoolean("select_to_close", true)) {
                                context.startService(new Intent(context.getApplicationContext(), BoardClose.class));
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            });

            holder.rightArea.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    try {
                        // The memo text is stored under "migi_select_str" before MemoMigiService
                        // starts; the intent carries no extras.
                        if (!prefs.getBoolean("board_select_closing", true)) {
                            SharedPreferences.Editor e = prefs.edit();
                            e.putString("migi_select_str", memo.text);
                            e.apply();
                            context.startService(new Intent(context.getApplicationContext(), MemoMigiService.class));
                        }
                    } catch (Exception e3) {
                        e3.getStackTrace();
                    }
                }
            });

            return row;
        } catch (Exception e) {
            e.getStackTrace();
        }
        // On an exception the row is returned as it stands, possibly partly bound, or null when a
        // fresh row failed to inflate.
        return row;
    }

    /**
     * Holds the five child views of one inflated row; memo rows have no age label.
     */
    class MemoViewHolder {
        LinearLayout leftArea;
        TextView textView;
        ImageView clipIcon;
        ImageView lockIcon;
        LinearLayout rightArea;
    }


}
