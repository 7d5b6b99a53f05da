/*
 * Shows ChatModel entries as uniform rows in a RecyclerView, binding each through a
 * ChatMessageViewHolder that gets one shared click listener and a clickable flag. A null list at
 * construction is replaced by an empty one, so the count starts at zero. Appending, trimming past
 * 500 entries, clearing and removing by user id edit the list before the matching notify call.
 */
package com.norvodor.app.activity.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.norvodor.app.R;
import com.norvodor.app.activity.main.chat.ChatMessageViewHolder;
import com.norvodor.app.model.ChatModel;
import com.norvodor.app.util.FormatUtil;

import java.util.ArrayList;

public class ChatRowAdapter extends RecyclerView.Adapter {

    private final int maxMessages = 500;
    private final LayoutInflater inflater;
    private ArrayList<ChatModel> messages;
    /**
     * Read only when a holder is created, so set it before the list first lays out; holders built
     * earlier keep the listener they got.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    private final boolean clickable;

    public ChatRowAdapter(Context context, ArrayList<ChatModel> messages, boolean clickable) {
        if (messages == null) {
            this.messages = new ArrayList<>();
        } else {
            this.messages = messages;
        }
        this.inflater = LayoutInflater.from(context);
        this.clickable = clickable;
    }

    public ChatMessageViewHolder createChatRowHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_chat_row, parent, false);
        // The viewType argument is not used; every row inflates the same layout.
        return new ChatMessageViewHolder(view, itemClickListener, clickable);
    }

    public void bindChatRow(ChatMessageViewHolder rowHolder, int position) {
        rowHolder.bind(messages.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChatRowHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChatRow((ChatMessageViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private void trimOldMessages() {
        // Runs before the append and drops the two oldest entries once the count exceeds 500: 501
        // becomes 499, and the append makes it 500.
        if (getItemCount() > maxMessages) {
            messages.remove(0);
            messages.remove(0);
            notifyItemRangeRemoved(0, 2);
        }
    }

    public int addMessage(ChatModel model) {
        trimOldMessages();
        if (messages == null) {
            messages = new ArrayList<>();
        }
        // Position of the entry about to be appended, returned so the caller can scroll to it.
        int index = messages.size();
        messages.add(model);
        notifyItemInserted(index);
        return index;
    }

    public void clearMessages() {
        messages.clear();
        notifyDataSetChanged();
    }

    public void removeMessagesFrom(String userid) {
        int size = messages.size();
        // The backward walk keeps the indices of unvisited entries stable during removal;
        // FormatUtil.isSameText decides whether the user id matches.
        for (int i = size-1; i >= 0; i--) {
            if (FormatUtil.isSameText(messages.get(i).getUserid(), userid)) {
                messages.remove(i);
            }
        }
        notifyDataSetChanged();
    }
}
