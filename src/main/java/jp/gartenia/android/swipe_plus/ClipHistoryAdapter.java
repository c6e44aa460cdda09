/*
 * Binds ClipItem entries to list rows that show the text, an age label and current and locked
 * icons, reusing each inflated row through a ClipViewHolder kept as the row's tag. Each bind
 * attaches two click handlers for that position's item: the left area may toast, copy the text to
 * the system clipboard and start QuickSearchService and BoardClose, and the right area passes the
 * text to ClipMigiService through the "swipe" preferences. Both act only while
 * "board_select_closing" is false, and every preference read here defaults to true.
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

public class ClipHistoryAdapter extends ArrayAdapter<ClipItem> {
    Context context;
    /**
     * MODE_MULTI_PROCESS makes the "swipe" values reload when another process changes them.
     */
    private SharedPreferences prefs = null;
    LayoutInflater inflater = null;
    /**
     * Holds the holder of the row bound last; the click handlers capture the item, not this field.
     */
    ClipViewHolder holder;

    public ClipHistoryAdapter(Context con, List<ClipItem> items) {
        super(con, 0, items);
        context = con;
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
                // A recycled row already carries its holder, so the view lookups are not repeated.
                holder = (ClipViewHolder) row.getTag();
            } else {

                // The layout is picked only when a row is first inflated; a recycled row keeps the
                // layout it was made with, even after rotation.
                if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    row = inflater.inflate(R.layout.custom_layout2_land, parent, false);
                } else {
                    row = inflater.inflate(R.layout.custom_layout2, parent, false);
                }

                holder = new ClipViewHolder();
                holder.leftArea = (LinearLayout) row.findViewById(R.id.hidari);
                holder.textView = (TextView) row.findViewById(R.id.text10);
                holder.timeView = (TextView) row.findViewById(R.id.text0);
                holder.clipIcon = (ImageView) row.findViewById(R.id.clip_img);
                holder.lockIcon = (ImageView) row.findViewById(R.id.hogo_img);
                holder.rightArea = (LinearLayout) row.findViewById(R.id.migi);
                row.setTag(holder);

            }

            final ClipItem clip = getItem(position);

            holder.textView.setText(clip.text);
            // Age in whole minutes; a timestamp in the future gives a negative value, which the
            // clamp below raises to 1 like any age under a minute.
            int min = (int) ((System.currentTimeMillis() - clip.timestamp) / 1000 / 60);

            if (min < 1) {
                min = 1;
            }

            // Ranges break at 60, 1440 (one day), 43800 (a twelfth of 525600) and 525600 (365
            // days) minutes, each count rounded down; for example 3000 minutes falls in the third
            // range and shows 3000 / 1440 = 2 followed by R.string.te59.
            if (min < 60) {
                holder.timeView.setText(String.valueOf(min) + context.getString(R.string.te57));
            } else if (min >= 60 && min < 1440) {
                holder.timeView.setText(String.valueOf(min / 60) + context.getString(R.string.te58));
            } else if (min >= 1440 && min < 43800) {
                holder.timeView.setText(String.valueOf(min / 1440) + context.getString(R.string.te59));
            } else if (min >= 43800 && min < 525600) {
                holder.timeView.setText(String.valueOf(min / 43800) + context.getString(R.string.te60));
            } else if (min >= 525600) {
                holder.timeView.setText(String.valueOf(min / 525600) + context.getString(R.string.te61));
            }

            // Both the current and locked flags are applied in both states, so a recycled row
            // never keeps icons or bold text from its previous item.
            if (clip.current) {
                holder.clipIcon.setVisibility(View.VISIBLE);
                holder.textView.setTypeface(Typeface.DEFAULT_BOLD);
            }

            if (!clip.current) {
                holder.clipIcon.setVisibility(View.GONE);
                holder.textView.setTypeface(Typeface.DEFAULT);
            }

            if (clip.locked) {
                holder.lockIcon.setVisibility(View.VISIBLE);
            }

            if (!clip.locked) {
                holder.lockIcon.setVisibility(View.GONE);
            }


            // Listeners are replaced on every bind, so a recycled row always acts on the item now
            // shown at this position.
            holder.leftArea.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // The toast is shown before, and apart from, the "board_select_closing" check,
                    // so with that preference at its default of true the toast is all that
                    // happens.
                    if (prefs.getBoolean("copy_message", true)) {
                        try {
                            Toast toast3 = Toast.makeText(context.getApplicationContext(), context.getString(R.string.te62), Toast.LENGTH_SHORT);
                            toast3.show();
                        } catch (Exception e3) {
                            e3.getStackTrace();
                        }
                    }

                    try {
                        if (!prefs.getBoolean("board_select_closing", true)) {
                            // Current items are not written to the clipboard, but the search and
                            // close steps still run for them.
                            if (!clip.current) {
                                ClipData.Item clipItem = new ClipData.Item(clip.text);
                                // The item text is published as plain text under the label
                                // "text_data".
                                String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                                ClipData cd = new ClipData(new ClipDescription("text_data", clipDescription), clipItem);
                                ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(cd);
                            }

                            if (prefs.getBoolean("quick_search", true)) {
                                // Its own try lets a failed start of QuickSearchService still
                                // reach the BoardClose start below.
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
                        // The text is handed over through the "swipe" preferences under
                        // "migi_select_str", written before the service starts; the intent itself
                        // carries no extras.
                        if (!prefs.getBoolean("board_select_closing", true)) {
                            SharedPreferences.Editor e = prefs.edit();
                            e.putString("migi_select_str", clip.text);
                            e.apply();
                            context.startService(new Intent(context.getApplicationContext(), ClipMigiService.class));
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
     * Caches the six child views of one inflated row so binding skips repeated lookups.
     */
    class ClipViewHolder {
        LinearLayout leftArea;
        TextView textView;
        TextView timeView;
        ImageView clipIcon;
        ImageView lockIcon;
        LinearLayout rightArea;
    }


}
