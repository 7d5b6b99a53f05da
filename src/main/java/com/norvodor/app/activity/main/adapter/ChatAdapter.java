/*
 * Feeds a RecyclerView from a caller-supplied list of ChatModel entries and picks a binding for
 * each entry by its view type. Every row uses one layout, and the ChatTextViewHolder receives the
 * view type when it is created. addMessage appends an entry and trims the head once the list
 * passes 500 entries. clearMessages and removeMessagesFrom edit the list and then refresh the
 * whole view.
 */
package com.norvodor.app.activity.main.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norvodor.app.R;
import com.norvodor.app.activity.main.chat.ChatTextViewHolder;
import com.norvodor.app.model.ChatModel;
import com.norvodor.app.util.FormatUtil;

import java.util.ArrayList;

public class ChatAdapter extends RecyclerView.Adapter {

    private final int maxMessages = 500;
    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Kept by reference and not copied, so the caller and the adapter share one list; edits made
     * outside the adapter show only after a notify call.
     */
    private final ArrayList<ChatModel> messages;

    public ChatAdapter(Context context, ArrayList<ChatModel> messages) {
        this.context = context;
        this.messages = messages;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getVIEW_TYPE();
    }

    public ChatTextViewHolder createChatHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_chat, parent, false);
        return new ChatTextViewHolder(view, viewType);
    }

    public void bindChatMessage(ChatTextViewHolder chatHolder, int position) {
        ChatModel data = messages.get(position);
        // MSG entries get text and MSG_LEVEL entries get the level view, which also needs the
        // context; any other type falls through to bindBackground.
        if (data.getVIEW_TYPE() == ChatModel.Companion.getVIEW_TYPE_MSG()) {
            chatHolder.bindText(data);
        } else if (data.getVIEW_TYPE() == ChatModel.Companion.getVIEW_TYPE_MSG_LEVEL()) {
            chatHolder.bindExpLevel(context, data);
        } else {
            chatHolder.bindBackground(data);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChatHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChatMessage((ChatTextViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    private void trimOldMessages() {
        // Checked before the append and drops two entries at a time: 501 entries drop to 499, then
        // the append brings the list to 500.
        if (getItemCount() > maxMessages) {
            messages.remove(0);
            messages.remove(0);
            notifyItemRangeRemoved(0, 2);
        }
    }

    public int addMessage(ChatModel model) {
        trimOldMessages();
        // Read before the add, so it is the new entry's position; with 10 entries it is 10.
        int index = getItemCount();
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
        // Walks from the end so a removal never shifts entries not yet visited, then does one full
        // refresh instead of per-item notifications.
        for (int i = size-1; i >= 0; i--) {
            if (FormatUtil.isSameText(messages.get(i).getUserid(), userid)) {
                messages.remove(i);
            }
        }
        notifyDataSetChanged();
    }
}
