package com.norvodor.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.norvodor.app.adapter.CashChargeAdapter;
import com.norvodor.app.adapter.CashUseAdapter;
import com.norvodor.app.adapter.GiftListAdapter;
import com.norvodor.app.adapter.MedalAdapter;
import com.norvodor.app.adapter.MedalExchangeAdapter;
import com.norvodor.app.adapter.MessageAdapter;
import com.norvodor.app.adapter.MessageAdapter2;
import com.norvodor.app.adapter.MyHomeAdapter;
import com.norvodor.app.adapter.QnaListAdapter;
import com.norvodor.app.model.Board;
import com.norvodor.app.model.CashCharge;
import com.norvodor.app.model.CashUse;
import com.norvodor.app.model.GiftList;
import com.norvodor.app.model.Medal;
import com.norvodor.app.model.MedalExchange;
import com.norvodor.app.model.Message;
import com.norvodor.app.model.MessageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;

/** The paged lists (cash, medals, items, gifts, messages, inquiries, point history): a next page and a list given back. */
@RunWith(RobolectricTestRunner.class)
public class ListAdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MessageAdapter.MessageItemListener noItemClicks = new MessageAdapter.MessageItemListener() {
        @Override public void onItemClick(MessageItem item) {}
        @Override public void onItemLongClick(MessageItem item) {}
    };

    private static <T> ArrayList<T> rows(Supplier<T> row, int count) {
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(row.get());
        return list;
    }

    /** Fills the adapter with three rows, appends two, and returns what it announced. */
    private static <T> String nextPage(RecyclerView.Adapter<?> adapter, Consumer<ArrayList<T>> set, Consumer<ArrayList<T>> add, Supplier<T> row) {
        set.accept(rows(row, 3));
        List<String> seen = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { seen.add("changed"); }
            @Override public void onItemRangeChanged(int start, int count, Object payload) { seen.add("changed " + start + "+" + count); }
            @Override public void onItemRangeInserted(int start, int count) { seen.add("inserted " + start + "+" + count); }
        });
        add.accept(rows(row, 2));
        return adapter.getItemCount() + " " + seen;
    }

    @Test
    public void aNextPageIsAnnouncedAsRowsInsertedAfterTheOldOnes() {
        CashChargeAdapter charges = new CashChargeAdapter(context);
        CashUseAdapter uses = new CashUseAdapter(context);
        MedalAdapter medals = new MedalAdapter(context);
        MedalExchangeAdapter exchanges = new MedalExchangeAdapter(context);
        MessageAdapter items = new MessageAdapter(context, new ArrayList<>(), noItemClicks);
        GiftListAdapter gifts = new GiftListAdapter(context, "RECEIVE");
        MessageAdapter2 messages = new MessageAdapter2(context, false, (position, m) -> {});
        QnaListAdapter inquiries = new QnaListAdapter(context, board -> {});
        MyHomeAdapter<Object> points = new MyHomeAdapter<>(context, MyHomeAdapter.ViewType.POINT);
        List<String> announced = Arrays.asList(
                nextPage(charges, charges::setItems, charges::addItems, CashCharge::new),
                nextPage(uses, uses::setItems, uses::addItems, CashUse::new),
                nextPage(medals, medals::setItems, medals::addItems, Medal::new),
                nextPage(exchanges, exchanges::setItems, exchanges::addItems, MedalExchange::new),
                nextPage(items, items::setItems, items::addItems, MessageItem::new),
                nextPage(gifts, list -> gifts.setItemsAndType(list, "RECEIVE"), gifts::addItems, GiftList::new),
                nextPage(messages, messages::setMessages, messages::appendMessages, Message::new),
                nextPage(inquiries, inquiries::setBoards, inquiries::appendBoards, Board::new),
                nextPage(points, points::replaceItems, points::addItems, Object::new));
        for (String page : announced) assertEquals("5 [inserted 3+2]", page);
    }

    @Test
    public void aListGivenBackKeepsItsRows() {
        CashChargeAdapter charges = new CashChargeAdapter(context);
        ArrayList<CashCharge> chargeRows = rows(CashCharge::new, 3);
        charges.setItems(chargeRows);
        charges.setItems(chargeRows);
        CashUseAdapter uses = new CashUseAdapter(context);
        ArrayList<CashUse> useRows = rows(CashUse::new, 3);
        uses.setItems(useRows);
        uses.setItems(useRows);
        MedalAdapter medals = new MedalAdapter(context);
        ArrayList<Medal> medalRows = rows(Medal::new, 3);
        medals.setItems(medalRows);
        medals.setItems(medalRows);
        MedalExchangeAdapter exchanges = new MedalExchangeAdapter(context);
        ArrayList<MedalExchange> exchangeRows = rows(MedalExchange::new, 3);
        exchanges.setItems(exchangeRows);
        exchanges.setItems(exchangeRows);
        ArrayList<MessageItem> itemRows = rows(MessageItem::new, 3);
        MessageAdapter items = new MessageAdapter(context, itemRows, noItemClicks);
        items.setItems(itemRows);
        GiftListAdapter gifts = new GiftListAdapter(context, "RECEIVE");
        ArrayList<GiftList> giftRows = rows(GiftList::new, 3);
        gifts.setItemsAndType(giftRows, "RECEIVE");
        gifts.setItemsAndType(giftRows, "SEND");
        MyHomeAdapter<Object> points = new MyHomeAdapter<>(context, MyHomeAdapter.ViewType.POINT);
        ArrayList<Object> pointRows = rows(Object::new, 3);
        points.replaceItems(pointRows);
        points.replaceItems(pointRows);
        for (RecyclerView.Adapter<?> adapter : Arrays.<RecyclerView.Adapter<?>>asList(charges, uses, medals, exchanges, items, gifts, points))
            assertEquals(3, adapter.getItemCount());
    }
}
