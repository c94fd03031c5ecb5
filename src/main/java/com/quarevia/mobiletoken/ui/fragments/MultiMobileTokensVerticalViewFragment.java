/*
 * Stacks two child pages, a token detail page above a token list, in a vertical pager and tells
 * whichever page is current that it is selected. onViewCreated finds the pager and calls
 * initFragment, which fills fragmentList and installs an adapter that serves pages straight from
 * that list. When the page changes, every page is first unselected and then the current one is
 * selected; when a scroll settles, the current page is selected again. When this fragment is
 * itself selected or unselected by its parent, it passes that on to its pages. The handler
 * messages and the timed refresh hooks are left empty here.
 */
package com.quarevia.mobiletoken.ui.fragments;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quarevia.mobiletoken.AppContext;
import com.quarevia.mobiletoken.R;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;

public class MultiMobileTokensVerticalViewFragment extends BaseHandlerFragment implements  ViewPager.OnPageChangeListener {



    private VerticalViewPager mViewPager;
    /**
     * Pages in pager order: index 0 is the token detail page and index 1 the token list; filled by
     * initFragment and updated by instantiateItem.
     */
    private List<BaseHandlerFragment> fragmentList = new ArrayList<>();
    /**
     * Index of the page last reported by onPageSelected; it starts at 0, the top page.
     */
    private int currentPageIndex = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_multi_mobile_tokens_verticalview, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewPager = view.findViewById(R.id.main_vertical_view_pager);

        initFragment();
    }

    private void initFragment() {

        // Clearing first means a rebuilt view replaces the two pages instead of adding a second
        // pair.
        fragmentList.clear();

        TopTokenDetailFragment topTokenDetailFragment = new TopTokenDetailFragment();

        fragmentList.add(topTokenDetailFragment);
        TokenListFragment tokenListFragment = new TokenListFragment();
        fragmentList.add(tokenListFragment);

        FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragmentList.get(position);
            }

            @Override
            public int getCount() {
                return fragmentList.size();
            }

            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // The pager may hand back a page the child fragment manager kept from an earlier
                // view; the list takes that page, so it holds the pages actually shown.
                Object page = super.instantiateItem(container, position);
                fragmentList.set(position, (BaseHandlerFragment) page);
                return page;
            }
        };

        mViewPager.setAdapter(fragmentPagerAdapter);
        // Registers this fragment so that page changes and scroll states drive the pages'
        // selection calls.
        mViewPager.setOnPageChangeListener(this);


    }

    /* messages are not used here */
    @Override
    protected boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void startRefreshUIWithTimes() {

    }

    @Override
    public void stopRefreshUIWithTimes() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        currentPageIndex = position;
        // Index 1 is the token list; showing it clears the app-wide new-token flag.
        if(currentPageIndex == 1 ){
            AppContext.getInstance().setNewTokenFlag(false);
        }

        // Every page, including the new one, is unselected first, so only the current page ends up
        // selected.
        for(BaseHandlerFragment fragment : fragmentList){
            fragment.onFragmentUnSelected();
        }

        fragmentList.get(currentPageIndex).onFragmentSelected();

    }

    @Override
    public void onPageScrollStateChanged(int state) {



        // When scrolling settles, the current page is told again that it is selected, even if a
        // drag ended back on the same page.
        if(state == ViewPager.SCROLL_STATE_IDLE){
            fragmentList.get(currentPageIndex).onFragmentSelected();
        }

    }


    public void updateAllTokenExpiredState(){
        // This only acts once both pages exist; it casts entry 0 to TopTokenDetailFragment, so it
        // depends on the order initFragment uses.
        if(fragmentList != null && fragmentList.size() >= 2) {
            TopTokenDetailFragment topTokenDetailFragment = (TopTokenDetailFragment)fragmentList.get(0);
            topTokenDetailFragment.updateTokenStateToView();
        }
    }


    @Override
    public void onFragmentUnSelected() {
        // Passes the call down so that every child page is also told it is hidden.
        super.onFragmentUnSelected();

        for(BaseHandlerFragment fragment : fragmentList){
            fragment.onFragmentUnSelected();
        }
    }

    @Override
    public void onFragmentSelected() {
        super.onFragmentSelected();

        //pages not set up yet, try again after 500 milliseconds
        if(currentPageIndex >= fragmentList.size()){
            mHandler.postDelayed(this::onFragmentSelected, 500);
        }else{
            fragmentList.get(currentPageIndex).onFragmentSelected();
        }

    }
}
