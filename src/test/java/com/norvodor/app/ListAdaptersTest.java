/*
 * Checks two list-adapter behaviours: appending a page must be announced as a single range
 * insertion after the old rows, and handing an adapter the list it already holds must leave it
 * with the same rows. Both tests build fresh adapters and pass their fill and append methods to
 * generic helpers as method references, together with a row factory. Each helper returns one
 * summary per adapter, and the test then asserts that every summary equals the same expected
 * value. The paging test also covers MessageAdapter2 and QnaListAdapter, which the second test
 * leaves out.
 */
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
    /**
     * The Robolectric application, which every adapter below is constructed with.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * MessageAdapter's constructor requires a listener; no test taps a row, so both callbacks do
     * nothing.
     */
    private final MessageAdapter.MessageItemListener noItemClicks = new MessageAdapter.MessageItemListener() {
        @Override public void onItemClick(MessageItem item) {}
        @Override public void onItemLongClick(MessageItem item) {}
    };

    /**
     * Calls the supplier once per row, so with the constructor references passed here each row is
     * a separate new object; a count of zero gives an empty list.
     */
    private static <T> ArrayList<T> rows(Supplier<T> row, int count) {
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(row.get());
        return list;
    }

    /** Fills the adapter with three rows, appends two, and returns what it announced. */
    private static <T> String nextPage(RecyclerView.Adapter<?> adapter, Consumer<ArrayList<T>> set, Consumer<ArrayList<T>> add, Supplier<T> row) {
        // The observer is registered only after this first fill, so whatever the fill announces is
        // never recorded and only the append's notifications reach seen.
        set.accept(rows(row, 3));
        List<String> seen = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { seen.add("changed"); }
            // Overriding the three-argument range-change callback also catches the two-argument
            // form, which forwards to it with a null payload; removals and moves are not recorded.
            // A full notifyDataSetChanged therefore shows up as "changed", and any extra
            // notification adds a second entry, which would fail the expected "[inserted 3+2]".
            @Override public void onItemRangeChanged(int start, int count, Object payload) { seen.add("changed " + start + "+" + count); }
            @Override public void onItemRangeInserted(int start, int count) { seen.add("inserted " + start + "+" + count); }
        });
        add.accept(rows(row, 2));
        // For a correct adapter this gives "5 [inserted 3+2]": 3 + 2 rows, and one insertion that
        // starts at position 3 (just after rows 0 to 2) and covers 2 rows.
        return adapter.getItemCount() + " " + seen;
    }

    /** Gives the adapter the same three-row list twice and returns how many rows it then holds. */
    private static <T> int givenBack(RecyclerView.Adapter<?> adapter, Consumer<ArrayList<T>> set, Supplier<T> row) {
        // The same ArrayList instance is passed both times, so on the second call the adapter
        // receives exactly the list it already holds; the expected count is 3, neither 0 nor 6.
        ArrayList<T> list = rows(row, 3);
        set.accept(list);
        set.accept(list);
        return adapter.getItemCount();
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
        // Gifts need a lambda because their setter also takes the list type, and messages and
        // inquiries use their own set and append method names; the order here has no effect
        // because every entry must match.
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
        // A failure reports the summary that differed, for example "5 [changed]" for an adapter
        // that redraws everything.
        for (String page : announced) assertEquals("5 [inserted 3+2]", page);
    }

    @Test
    public void aListGivenBackKeepsItsRows() {
        CashChargeAdapter charges = new CashChargeAdapter(context);
        CashUseAdapter uses = new CashUseAdapter(context);
        MedalAdapter medals = new MedalAdapter(context);
        MedalExchangeAdapter exchanges = new MedalExchangeAdapter(context);
        MessageAdapter items = new MessageAdapter(context, new ArrayList<>(), noItemClicks);
        GiftListAdapter gifts = new GiftListAdapter(context, "RECEIVE");
        MyHomeAdapter<Object> points = new MyHomeAdapter<>(context, MyHomeAdapter.ViewType.POINT);
        List<Integer> kept = Arrays.asList(
                givenBack(charges, charges::setItems, CashCharge::new),
                givenBack(uses, uses::setItems, CashUse::new),
                givenBack(medals, medals::setItems, Medal::new),
                givenBack(exchanges, exchanges::setItems, MedalExchange::new),
                givenBack(items, items::setItems, MessageItem::new),
                givenBack(gifts, list -> gifts.setItemsAndType(list, "RECEIVE"), GiftList::new),
                givenBack(points, points::replaceItems, Object::new));
        // Any count other than 3 fails, whether the rows were lost or doubled.
        for (int rows : kept) assertEquals(3, rows);
    }
}
