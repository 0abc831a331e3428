/*
 * Binds rows of a sent-items cursor into item_sent cards. bindView reads fifteen columns, shows
 * names and status fields with a split date and time, and wires three taps: the card opens
 * SentStatus, the notice icon opens ActivityTeacherNotDetales with the row's texts, and, when the
 * IsReplyDebatable column is "true", the chat icon opens ActivityDepeat with the constructor's
 * user id. A JSON tally of reply choices, when present, is shown as a nested list of progress bars
 * scaled by the state column read as an integer.
 */
package app.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import dev.NewTouch.NTYC.ActivityDepeat;
import dev.NewTouch.NTYC.ActivityTeacherNotDetales;
import dev.NewTouch.NTYC.AlMohetSchool.R;
import dev.NewTouch.NTYC.SentStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//المرسل
public class SentCursorAdapter extends CursorAdapter {

    /**
     * Obtained once from the construction context and used by newView for every card.
     */
    public LayoutInflater inflater;
    /**
     * Sent to ActivityDepeat as "uid" by the chat icon of every row.
     */
    public String userId;

    public SentCursorAdapter(Context context, Cursor c, boolean autoRequery, String userId) {
        super(context, c, autoRequery);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.userId = userId;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        return inflater.inflate(R.layout.item_sent, viewGroup, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final String course_id = cursor.getString(cursor.getColumnIndex("k_s_image_url7"));
        final String acadimic = cursor.getString(cursor.getColumnIndex("k_s_acadimic9"));
        final String pass = cursor.getString(cursor.getColumnIndex("k_s_pass8"));
        final String state = cursor.getString(cursor.getColumnIndex("k_s_state6"));
        final String date = cursor.getString(cursor.getColumnIndex("k_s_order4"));
        final String sName = cursor.getString(cursor.getColumnIndex("k_s_image3"));
        final String teacher = cursor.getString(cursor.getColumnIndex("k_s_EN_NAME2"));
        final String teachers = cursor.getString(cursor.getColumnIndex("k_s_AR_NAME1"));
        final String NotDetails = cursor.getString(cursor.getColumnIndex("k_s_NotDetalis"));
        final String NotImg = cursor.getString(cursor.getColumnIndex("k_s_NotImgUrl"));
        final String Dapet = cursor.getString(cursor.getColumnIndex("k_s_IsReplyDebatable"));
        final String EndDate = cursor.getString(cursor.getColumnIndex("k_s_ReplyEndDate"));
        final String tbSelection = cursor.getString(cursor.getColumnIndex("k_s_TbChoice"));
        final String DStartDate = cursor.getString(cursor.getColumnIndex("k_s_DStartDate"));
        final String DEndDate = cursor.getString(cursor.getColumnIndex("k_s_DEndDate"));

        final TextView title = view.findViewById(R.id.tvStitle);
        final TextView order_day = view.findViewById(R.id.tvSdate);
        final TextView shortText = view.findViewById(R.id.tvStext);
        final TextView statee = view.findViewById(R.id.tv6);
        final TextView order_date = view.findViewById(R.id.tv7);
        final TextView pass_order = view.findViewById(R.id.tv8);
        final TextView order_time = view.findViewById(R.id.tvStime);
        final TextView order_state = view.findViewById(R.id.tv5);
        final ImageView isNot = view.findViewById(R.id.iv_is_not);
        final ImageView isChat = view.findViewById(R.id.iv_is_chat);
        final ListView tbSelection_list = view.findViewById(R.id.lv_selectionProgress);
        CardView cardView = view.findViewById(R.id.cvWo3rks);
        final String dateText;
        // date must be non-null here; a value of at least 16 characters is split like YYYY-MM-DD
        // hh:mm into date (0 to 10) and time (11 to 16).
        if (date.length() < 16) {
            order_time.setText("");
            dateText = "";
        } else {
            order_time.setText(date.substring(11, 16));
            dateText = date.substring(0, 10);
        }
        // Replaced on every bind so the card opens SentStatus with this row's k_s_AR_NAME1 value
        // as "id".
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sentStatus = new Intent(context, SentStatus.class);
                sentStatus.putExtra("id", teachers);
                context.startActivity(sentStatus);
            }
        });
        // Column-to-view mapping: k_s_EN_NAME2 is the title, k_s_image3 the short text, k_s_pass8
        // goes to tv5, k_s_image_url7 to tv6, k_s_state6 to tv7 and k_s_acadimic9 to tv8.
        title.setText(teacher);
        shortText.setText(sName);
        order_day.setText(dateText);
        order_state.setText(pass);
        statee.setText(course_id);
        order_date.setText(state);
        pass_order.setText(acadimic);

        // Values of 23 characters or fewer are not parsed, and the list is hidden. A JSONException
        // hides the list too.
        if (tbSelection.length() > 23) {
            try {
                // Expects an array of objects such as {"reply_choice":"Yes","CountChoice":3}.
                JSONArray rJSON = new JSONArray(tbSelection);

                if (rJSON.length() > 0) {
                    ArrayList<ChoiceCount> loClassReference = new ArrayList<>();
                    for (int h = 0; h < rJSON.length(); h++) {
                        JSONObject entry = rJSON.getJSONObject(h);
                        // Entries without reply_choice are skipped. An entry lacking CountChoice
                        // throws, and the row's list is hidden.
                        if (entry.has("reply_choice")) {
                            String sChoice = entry.getString("reply_choice");
                            int count = entry.getInt("CountChoice");
                            loClassReference.add(new ChoiceCount(sChoice, count));
                        }
                    }
                    if (loClassReference.size() > 0) {
                        tbSelection_list.setVisibility(View.VISIBLE);
                        // state must hold an integer string here, since only JSONException is
                        // caught; a state of "20" makes every bar out of 20.
                        int maxValue = Integer.parseInt(state);
                        // Resource id 0 is passed because getView inflates item_selection_progress
                        // itself.
                        SelectionProgressAdapter adapter = new SelectionProgressAdapter(context, 0, loClassReference, tbSelection_list, maxValue);

                        tbSelection_list.setAdapter(adapter);

                        // give the list a fixed height of 40dp per row
                        int px = UriPathUtils.dpToPx(context, 40);
                        // If dpToPx gives 80 px, three choices give a list 240 px tall, enough to
                        // show every row without the inner list scrolling.
                        int tbS = px * loClassReference.size();
                        // LinearLayout params, so the list's parent in item_sent is expected to be
                        // a LinearLayout.
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tbS);
                        tbSelection_list.setLayoutParams(lp);
                    } else tbSelection_list.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                tbSelection_list.setVisibility(View.GONE);
            }
        } else tbSelection_list.setVisibility(View.GONE);

        // Replaced on every bind; the extras carry this row's notice texts and image URL, with
        // k_s_AR_NAME1 as "tid".
        isNot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent showTN = new Intent(context, ActivityTeacherNotDetales.class);
                showTN.putExtra("tname", teacher);
                showTN.putExtra("tshort", sName);
                showTN.putExtra("tdetales", NotDetails);
                showTN.putExtra("imgURL", NotImg);
                showTN.putExtra("tid", teachers);
                context.startActivity(showTN);
            }
        });
        // Compared with String.valueOf(true), so only the exact text "true" shows the chat icon;
        // null or "True" hide it.
        if (TextUtils.equals(Dapet, String.valueOf(true))) {
            isChat.setVisibility(View.VISIBLE);
            isChat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent showChat = new Intent(context, ActivityDepeat.class);
                    showChat.putExtra("tid", teachers);
                    // sid is always sent empty from this list.
                    showChat.putExtra("sid", "");
                    showChat.putExtra("uid", userId);
                    showChat.putExtra("sdate", DStartDate);
                    showChat.putExtra("edate", DEndDate);
                    context.startActivity(showChat);
                }
            });
        } else isChat.setVisibility(View.GONE);
    }

    /**
     * Renders each ChoiceCount as a label, its count and a progress bar against one shared
     * maximum. It needs an Activity context, because getView casts getContext() to Activity to get
     * its inflater.
     */
    public class SelectionProgressAdapter extends ArrayAdapter<ChoiceCount> {
        public int maxValue;

        public SelectionProgressAdapter(Context context, int resource, List<ChoiceCount> items, ListView dataList, int maxValue) {
            super(context, resource, items);
            this.maxValue = maxValue;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int num = getItem(position).count;
            String cho = getItem(position).choice;
            View listItemView = convertView;
            ViewHolder viewHolder;

            // Rows are inflated and their children looked up once, then reused through the view
            // tag.
            if (convertView == null) {
                listItemView = ((Activity) getContext()).getLayoutInflater().inflate(
                        R.layout.item_selection_progress, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.label = listItemView.findViewById(R.id.tv_item_selection);
                viewHolder.countView = listItemView.findViewById(R.id.tv_item_selection_num);
                viewHolder.progressBar = listItemView.findViewById(R.id.pb_selection);
                listItemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) listItemView.getTag();
            }

            viewHolder.label.setText(cho);
            viewHolder.countView.setText(String.valueOf(num));
            // the max is set first, since setProgress clamps to the bar's current max
            viewHolder.progressBar.setMax(maxValue);
            // With a max of 20, a count of 5 fills a quarter of the bar; a count above the max
            // shows a full bar.
            viewHolder.progressBar.setProgress(num);

            return listItemView;
        }

        // holds the views of one row
        public class ViewHolder {
            public TextView label;
            public TextView countView;
            public ProgressBar progressBar;
        }
    }

    /**
     * One parsed reply choice and the number of replies that picked it, built from reply_choice
     * and CountChoice.
     */
    public class ChoiceCount {
        public String choice;
        public int count;

        public ChoiceCount(String c, int n) {
            choice = c;
            count = n;
        }
    }
}
