/*
 * Supplies the main screen's pages: a fixed order of fragments, the chat room list followed by the
 * game screens, with titles taken from the titles array. getItem builds a new fragment for a
 * position and hands it the shared BettingView callback through that fragment's own setter. The
 * page count and titles come from titles, but getItem only knows positions 0 to 4. Returning
 * POSITION_NONE makes each data-set change rebuild every page, and destroyItem also removes
 * fragments that are already detached.
 */
package com.norvodor.app.activity.main.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.norvodor.app.activity.betting.BettingView;
import com.norvodor.app.activity.main.chatroom.ChatRoomListFragment;
import com.norvodor.app.activity.main.chatroom.DariFragment;
import com.norvodor.app.activity.main.chatroom.FireworksFragment;
import com.norvodor.app.activity.main.chatroom.LadderFragment;
import com.norvodor.app.activity.main.chatroom.SnailGameFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private final String[] titles;
    /**
     * One object shared by every page; each fragment type receives it through a setter with its
     * own name.
     */
    private final BettingView callback;

    public MainPagerAdapter(FragmentManager fm, String[] titles, BettingView callback) {
        super(fm);
        this.titles = titles;
        this.callback = callback;
    }

    /**
     * Linear search by exact string equality that returns -1 when no title matches, so callers
     * must check before using the result as an index.
     */
    public int positionOf(String title) {
        for (int i = 0, cnt = titles.length; i < cnt; i++) {
            if (titles[i].equals(title)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone, so the pager destroys and recreates all pages on each
        // notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Arguments are set on each page, but the bundle carries no values.
        Bundle bundle = new Bundle();

        // Positions outside 0 to 4 match no case and return null.
        switch (position) {
            case 0:
                fragment = new ChatRoomListFragment();
                fragment.setArguments(bundle);
                ((ChatRoomListFragment) fragment).setChatListener(callback);
                break;
            case 1:
                fragment = new LadderFragment();
                fragment.setArguments(bundle);
                ((LadderFragment) fragment).setGameController(callback);
                break;
            case 2:
                fragment = new DariFragment();
                fragment.setArguments(bundle);
                ((DariFragment) fragment).setMainListener(callback);
                break;
            case 3:
                fragment = new SnailGameFragment();
                fragment.setArguments(bundle);
                ((SnailGameFragment) fragment).setBettingView(callback);
                break;
            case 4:
                fragment = new FireworksFragment();
                fragment.setArguments(bundle);
                ((FireworksFragment) fragment).setChatController(callback);
                break;
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // After the base class handles the page, a fragment that is already detached is also
        // removed in its own transaction. Any exception, for example from a fragment with no
        // manager, is caught and dropped, so teardown never raises it.
        try {
            super.destroyItem(container, position, object);
            final Fragment f = (Fragment) object;
            final FragmentTransaction trans = f.getFragmentManager().beginTransaction();
            if (f.isDetached()) {
                trans.remove(f);
                trans.commit();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public int getCount() {
        return titles.length;
    }
}
