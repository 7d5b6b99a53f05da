/*
 * Lists round history for one of three games in a RecyclerView. The game is chosen once by the
 * viewType given to the constructor, not per item. onCreateViewHolder inflates the matching layout
 * and holder, and onBindViewHolder casts each HistoryModel to the matching subclass before binding
 * it. Each holder maps the round's status to one of three looks: ready (coloured background, white
 * text, progress label), completed (three result images) or any other status (black text with a
 * cancel label or blank). Because holders are recycled, every bind sets background, colours and
 * visibility again.
 */
package com.norvodor.app.activity.main.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.application.NMApplication;
import com.norvodor.app.model.DariHistoryModel;
import com.norvodor.app.model.HistoryModel;
import com.norvodor.app.model.LadderHistoryModel;
import com.norvodor.app.model.SnailHistoryModel;

import java.util.ArrayList;

public class HistoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Also supplies the context for colour lookups in the dari and snail holders, which reach it
     * as inner classes.
     */
    private LayoutInflater inflater = null;
    /**
     * Fixed for the adapter's lifetime; every row uses this one kind.
     */
    private final int viewType;
    /**
     * Every element must be the model subclass that matches viewType, or the cast in
     * onBindViewHolder throws ClassCastException.
     */
    private ArrayList<HistoryModel> items;

    public HistoryAdapter2(Context ctx, int viewType, ArrayList<HistoryModel> items) {
        this.inflater = LayoutInflater.from(ctx);
        this.viewType = viewType;
        this.items = items;
    }

    public void setItems(ArrayList<HistoryModel> items) {
        // A null list is ignored and the current items stay on screen; otherwise the new list
        // replaces the old one by reference and all rows refresh.
        if (items != null) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    // viewType 2 shows dari history, 3 snail history, anything else ladder history
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Tests the field, not the viewType parameter; getItemViewType is not overridden, so
        // RecyclerView passes 0 as that parameter.
        if (this.viewType == 2) {
            View view = inflater.inflate(R.layout.item_dari_history, parent, false);
            return new DariHistoryHolder(view);
        } else if (this.viewType == 3) {
            View view = inflater.inflate(R.layout.item_snail_history, parent, false);
            return new SnailHistoryHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_ladder_history, parent, false);
            return new LadderHistoryHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast matches the holder built in onCreateViewHolder because both branch on the same
        // field.
        if (this.viewType == 2) {
            ((DariHistoryHolder) holder).bind((DariHistoryModel) items.get(position));
        } else if (this.viewType == 3) {
            ((SnailHistoryHolder) holder).bind((SnailHistoryModel) items.get(position));
        } else {
            ((LadderHistoryHolder) holder).bind((LadderHistoryModel) items.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the dari row's views, looked up once per holder so bind only sets content.
     */
    private class DariHistoryHolder extends RecyclerView.ViewHolder {
        private RelativeLayout layout = null;
        private TextView dateText = null;
        private TextView resultText = null;
        private LinearLayout resultImageLayout = null;
        private ImageView resultImageView1 = null;
        private ImageView resultImageView2 = null;
        private ImageView resultImageView3 = null;

        public DariHistoryHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.dari_history_layout);
            dateText = itemView.findViewById(R.id.dari_history_date_text_view);
            resultText = itemView.findViewById(R.id.dari_history_result_text_view);
            resultImageLayout = itemView.findViewById(R.id.dari_history_result_image_layout);
            resultImageView1 = itemView.findViewById(R.id.dari_history_result_image_view1);
            resultImageView2 = itemView.findViewById(R.id.dari_history_result_image_view2);
            resultImageView3 = itemView.findViewById(R.id.dari_history_result_image_view3);
        }

        private void bind(DariHistoryModel data) {
            dateText.setText(data.getRoundDisplay());
            // Reset to white first so a recycled holder that last showed a ready round loses its
            // highlight.
            layout.setBackgroundResource(R.color.named_white);

            // Ready rounds get a highlighted background, white text, and a progress label in place
            // of the images.
            if (data.getMStatus() == DariHistoryModel.Companion.getSTATUS_READY()) {
                layout.setBackgroundResource(R.color.named_dari_list_item_ready_bg);
                dateText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_white));
                resultImageLayout.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
                resultText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_white));
                resultText.setText(R.string.dari_history_doing);

            } else if (data.getMStatus() == DariHistoryModel.Companion.getSTATUS_COMPLETED()) {
                // Completed rounds show images instead of the label; the label's colour is left as
                // is because the label is hidden.
                dateText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_black));
                resultImageLayout.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.GONE);

                // Image 3 shows odd or even, image 2 shows three or four, and image 1 shows left
                // or right, each picked by one boolean flag.
                if (data.getMIsOdd()) {
                    resultImageView3.setImageResource(R.drawable.dari_history_result_odd);
                } else {
                    resultImageView3.setImageResource(R.drawable.dari_history_result_even);
                }
                if (data.getMIsThree()) {
                    resultImageView2.setImageResource(R.drawable.dari_history_result_3);
                } else {
                    resultImageView2.setImageResource(R.drawable.dari_history_result_4);
                }
                if (data.getMIsLeft()) {
                    resultImageView1.setImageResource(R.drawable.dari_history_result_left);
                } else {
                    resultImageView1.setImageResource(R.drawable.dari_history_result_right);
                }
            } else {
                // Every status other than ready or completed lands here. Only canceled gets a
                // label; any other status sets empty text, so text from a recycled row is cleared.
                dateText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_black));
                resultImageLayout.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
                resultText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_black));
                if (data.getMStatus() == DariHistoryModel.Companion.getSTATUS_CANCELED()) {
                    resultText.setText(R.string.dari_history_cancel);
                } else {
                    resultText.setText("");
                }
            }
        }
    }

    /**
     * Follows the dari holder's pattern with its own view ids; completed rounds show three snail
     * images chosen by code instead of flag pairs.
     */
    private class SnailHistoryHolder extends RecyclerView.ViewHolder {
        private RelativeLayout layout = null;
        private TextView dateText = null;
        private TextView resultText = null;
        private LinearLayout resultImageLayout = null;
        private ImageView resultImageView1 = null;
        private ImageView resultImageView2 = null;
        private ImageView resultImageView3 = null;

        public SnailHistoryHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.snail_history_layout);
            dateText = itemView.findViewById(R.id.snail_history_date_text_view);
            resultText = itemView.findViewById(R.id.snail_history_result_text_view);
            resultImageLayout = itemView.findViewById(R.id.snail_history_result_image_layout);
            resultImageView1 = itemView.findViewById(R.id.snail_history_result_image_view1);
            resultImageView2 = itemView.findViewById(R.id.snail_history_result_image_view2);
            resultImageView3 = itemView.findViewById(R.id.snail_history_result_image_view3);
        }

        private void bind(SnailHistoryModel data) {
            dateText.setText(data.getRoundDisplay());
            layout.setBackgroundResource(R.color.named_white);

            if (data.getMStatus() == SnailHistoryModel.Companion.getSTATUS_READY()) {
                // A green background marks a snail round that is still running.
                layout.setBackgroundResource(R.color.named_green);
                dateText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_white));
                resultImageLayout.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
                resultText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_white));
                resultText.setText(R.string.snail_history_doing);

            } else if (data.getMStatus() == SnailHistoryModel.Companion.getSTATUS_COMPLETED()) {
                dateText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_black));
                resultImageLayout.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.GONE);
                // Each of the three slots maps its snail code to an image through
                // getSnailDrawable.
                resultImageView1.setImageResource(getSnailDrawable(data.getMSnail1()));
                resultImageView2.setImageResource(getSnailDrawable(data.getMSnail2()));
                resultImageView3.setImageResource(getSnailDrawable(data.getMSnail3()));
            } else {
                resultImageLayout.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
                dateText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_black));
                resultText.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.named_black));
                if (data.getMStatus() == SnailHistoryModel.Companion.getSTATUS_CANCELED()) {
                    resultText.setText(R.string.snail_history_cancel);
                } else {
                    resultText.setText("");
                }
            }
        }

        /**
         * Red maps to image 1, blue to image 2, and every other value, unknown codes included, to
         * image 3.
         */
        private int getSnailDrawable(int snail) {
            int res;

            if (snail == SnailHistoryModel.Companion.getSNAIL_RED()) {
                res = R.drawable.snail_history_result_1;
            } else if (snail == SnailHistoryModel.Companion.getSNAIL_BLUE()) {
                res = R.drawable.snail_history_result_2;
            } else {
                res = R.drawable.snail_history_result_3;
            }
            return res;
        }
    }

    /**
     * Unlike the other two holders, it resolves colours through the application context from
     * NMApplication instead of the inflater's context.
     */
    private class LadderHistoryHolder extends RecyclerView.ViewHolder {
        private final Context appContext = NMApplication.getInstance().getApplicationContext();
        private RelativeLayout layout = null;
        private TextView dateText = null;
        private TextView resultText = null;
        private LinearLayout resultImageLayout = null;
        private ImageView resultImageView1 = null;
        private ImageView resultImageView2 = null;
        private ImageView resultImageView3 = null;

        public LadderHistoryHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.ladder_history_layout);
            dateText = itemView.findViewById(R.id.ladder_history_date_text_view);
            resultText = itemView.findViewById(R.id.ladder_history_result_text_view);
            resultImageLayout = itemView.findViewById(R.id.ladder_history_result_image_layout);
            resultImageView1 = itemView.findViewById(R.id.ladder_history_result_image_view1);
            resultImageView2 = itemView.findViewById(R.id.ladder_history_result_image_view2);
            resultImageView3 = itemView.findViewById(R.id.ladder_history_result_image_view3);
        }

        private void bind(LadderHistoryModel data) {
            // Builds the label from the raw round number and a fixed suffix, while the other two
            // holders use the model's getRoundDisplay.
            String round = data.getMRound() + "회차";
            dateText.setText(round);
            layout.setBackgroundResource(R.color.named_white);

            if (data.getMStatus() == LadderHistoryModel.Companion.getSTATUS_READY()) {
                // A red background marks a ladder round that is still running.
                layout.setBackgroundResource(R.color.named_red);
                dateText.setTextColor(ContextCompat.getColor(appContext, R.color.named_white));
                resultImageLayout.setVisibility(View.GONE);
                resultText.setVisibility(View.VISIBLE);
                resultText.setTextColor(ContextCompat.getColor(appContext, R.color.named_white));
                resultText.setText(R.string.ladder_history_doing);

            } else if (data.getMStatus() == LadderHistoryModel.Companion.getSTATUS_COMPLETED()) {
                dateText.setTextColor(ContextCompat.getColor(appContext, R.color.named_black));
                resultImageLayout.setVisibility(View.VISIBLE);
                resultText.setVisibility(View.GONE);

                // Same flag-to-image mapping as dari rows, using ladder drawables.
                if (data.getMIsOdd()) {
                    resultImageView3.setImageResource(R.drawable.ladder_history_result_odd);
                } else {
                    resultImageView3.setImageResource(R.drawable.ladder_history_result_even);
                }
                if (data.getMIsThree()) {
                    resultImageView2.setImageResource(R.drawable.ladder_history_result_3);
                } else {
                    resultImageView2.setImageResource(R.drawable.ladder_history_result_4);
                }
                if (data.getMIsLeft()) {
                    resultImageView1.setImageResource(R.drawable.ladder_history_result_left);
                } else {
                    resultImageView1.setImageResource(R.drawable.ladder_history_result_right);
                }
            } else {
                resultImageLayout.setVisibility(View.GONE);
                dateText.setTextColor(ContextCompat.getColor(appContext, R.color.named_black));
                resultText.setVisibility(View.VISIBLE);
                resultText.setTextColor(ContextCompat.getColor(appContext, R.color.named_black));
                // Canceled rounds show their label; any other unmatched status blanks the text.
                if (data.getMStatus() == LadderHistoryModel.Companion.getSTATUS_CANCELED()) {
                    resultText.setText(R.string.ladder_history_cancel);
                } else {
                    resultText.setText("");
                }
            }
        }
    }
}
