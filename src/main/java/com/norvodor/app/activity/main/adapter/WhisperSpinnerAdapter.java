/*
 * Backs a spinner of whisper targets; each WhisperModel holds a target user id and name, and the
 * selection is tracked in this adapter's own selectedIndex. The collapsed spinner shows an empty
 * view. The dropdown lists names, highlights the selected entry, and offers a close button on
 * every entry except the first. selectOrAddWhisper, selectByUserId and setSelectedIndex move the
 * selection, and closing an entry removes it and adjusts the index.
 */
package com.norvodor.app.activity.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvodor.app.R;
import com.norvodor.app.model.WhisperModel;

import java.util.ArrayList;

public class WhisperSpinnerAdapter extends BaseAdapter {
    /**
     * Starts at 0, the first entry, which cannot be closed from the dropdown.
     */
    private int selectedIndex;
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<WhisperModel> whispers;

    public WhisperSpinnerAdapter(Context context, ArrayList<WhisperModel> whispers) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.whispers = whispers;
    }

    @Override
    public int getCount() {
        return whispers.size();
    }

    @Override
    public Object getItem(int i) {
        return whispers.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The collapsed spinner shows a blank view, so names appear only in the dropdown.
        return new View(context);
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        // Inflates a new row on every call instead of reusing the passed view, so no selected
        // state or listener carries over from another position.
        final View v = inflater.inflate(R.layout.item_spinner_roomchat_whisper, viewGroup, false);

        final TextView textView = v.findViewById(R.id.textview);
        final ImageView btnClosed = v.findViewById(R.id.btn_closed);

        if (selectedIndex == i) {
            textView.setSelected(true);
        }

        // Entry 0 gets no close button, so it stays in the list.
        if (i == 0) {
            btnClosed.setVisibility(View.GONE);
        } else {
            // i is captured when the row is built; notifyDataSetChanged after the removal rebuilds
            // the rows, so later clicks use current indices.
            btnClosed.setOnClickListener(v1 -> {
                // Closing the selected entry moves the selection back to 0. Closing an entry
                // before the selection shifts selectedIndex down by one, so it keeps pointing
                // to the same entry.
                if (selectedIndex == i) {
                    selectedIndex = 0;
                } else if (selectedIndex > i) {
                    selectedIndex--;
                }
                removeWhisper(i);
            });
        }

        textView.setText(whispers.get(i).getTarget_username());

        return v;
    }

    private void removeWhisper(int i) {
        whispers.remove(i);
        notifyDataSetChanged();
    }

    public int selectOrAddWhisper(boolean selected, String userid, String username) {
        int size = whispers.size();
        boolean add = true;
        int index = 0;
        for (int i=0; i < size; i++) {
            // Matches on the exact user id and stops at the first hit.
            if (whispers.get(i).getTarget_userid().equals(userid)) {
                add = false;
                index = i;
                break;
            }
        }

        if (add) {
            WhisperModel whisper = new WhisperModel();
            whisper.setTarget_userid(userid);
            whisper.setTarget_username(username);
            whispers.add(whisper);
            index = whispers.size() - 1;
            notifyDataSetChanged();
        }

        // Example: with selection 2 and a new id appended at index 4, selected=false returns 2,
        // and selected=true sets and returns 4.
        if (selected) {
            this.selectedIndex = index;
        }
        return this.selectedIndex;
    }

    public String getSelectedUserId() {
        // Requires selectedIndex to be inside the list; setSelectedIndex does not check bounds.
        return whispers.get(selectedIndex).getTarget_userid();
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * If no entry matches, the selection stays as it was.
     */
    public void selectByUserId(String userid) {
        int size = whispers.size();
        for (int i=0; i < size; i++) {
            if (whispers.get(i).getTarget_userid().equals(userid)) {
                this.selectedIndex = i;
                break;
            }
        }
    }
}
