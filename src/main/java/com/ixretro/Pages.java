/*
 * Runs the main screen's five-page ViewPager: it builds each tab's fragment, keeps the custom tab
 * headers in step with selection, and sends stream actions (polling, posting, deleting,
 * high-fives) to the stream fragment on screen. A selection goes from PageChangeListener to
 * pageChanged, which turns long polling on or off, reloads the active stream and passes a title to
 * MainActivity. The adapter caches each fragment it instantiates in sections, and all fragment
 * getters read that cache, so a page not yet created yields null. The topic tab's fragment is
 * chosen from TeamPage state and can be rebuilt at runtime through switchToStream.
 */
package com.ixretro;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretro.api.models.Team;
import com.ixretro.api.models.Yapp;
import com.ixretro.core.Alerts;
import com.ixretro.core.CheckInNotifications;
import com.ixretro.core.SYState;
import com.ixretro.fragments.BaseStreamModuleYappsFragment;
import com.ixretro.fragments.CheckInsFragment;
import com.ixretro.fragments.EventsListFragment;
import com.ixretro.fragments.FriendsYappsListFragment;
import com.ixretro.fragments.NotificationsFragment;
import com.ixretro.fragments.StreamModule;
import com.ixretro.fragments.TeamsListPromptFragment;
import com.ixretro.fragments.TopicStreamFragment;
import com.ixretro.utils.LogUtils;
import com.ixretro.v2.R;

public class Pages {

    private static final String TAG = Pages.class.getSimpleName();
    /**
     * Replaced in resume and set to null in destroy; the other methods expect to run between those
     * two calls.
     */
    private MainActivity mActivity;
    /**
     * One-shot flag read the next time getItem builds the topic tab; getItem resets it to false
     * right after use.
     */
    private boolean teamActivatesImmediately;
    private ViewPager mViewPager;
    private LongPollManager longPollManager;
    private TeamPage teamPage;
    private TabLayout tabLayout;

    public Pages(MainActivity activity, ViewPager viewPager, boolean isGlobal, Team streamTopic){
        this.mActivity = activity;
        this.mViewPager = viewPager;
        this.tabLayout = (TabLayout) mActivity.findViewById(R.id.tab_bar);
        longPollManager = new LongPollManager(mActivity);
        teamPage = new TeamPage(mActivity);
        // TeamPage must hold its state before the adapter is attached, because getItem reads its
        // stream topic and global flag to choose the topic tab's fragment.
        teamPage.markState(isGlobal, streamTopic, false);
        mViewPager.setAdapter(new SectionsPagerAdapter(activity.getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(new PageChangeListener());
        // With five pages and a limit of 4 on each side, every page stays instantiated whichever
        // one is shown, so sections fills up once all pages have been created.
        mViewPager.setOffscreenPageLimit(OFFSCREEN_PAGES_LIMIT);

        // setupWithViewPager creates the tabs from the adapter, so getTabAt in setupTabIcons only
        // works after this call. No auto-refresh: switchToStream's notifyDataSetChanged must not
        // rebuild the tabs without their custom headers.
        tabLayout.setupWithViewPager(mViewPager, false);
        setupTabIcons();
    }

    /**
     * Inflates one custom header per tab. Only the landing tab starts with the selected text
     * colour and icon tint; the others keep their default look until selected.
     */
    private void setupTabIcons() {
        RelativeLayout tabOne = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.custom_tab_headers, null);
        TextView tabOneText = (TextView) tabOne.findViewById(R.id.tab_txt);
        tabOneText.setTextColor(ContextCompat.getColor(mActivity, R.color.text_main_tab_selected));
        tabOneText.setText(R.string.main_tab_friends);
        ImageView tabOneImg = (ImageView) tabOne.findViewById(R.id.tab_img);
        tabOneImg.setImageResource(R.drawable.ic_friends_gray);
        tabOneImg.setColorFilter(ContextCompat.getColor(mActivity, R.color.text_main_tab_selected));
        tabLayout.getTabAt(LANDING_TAB).setCustomView(tabOne);

        RelativeLayout tabTwo = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.custom_tab_headers, null);
        TextView tabTwoText = (TextView) tabTwo.findViewById(R.id.tab_txt);
        tabTwoText.setText(R.string.main_tab_teams);
        ImageView tabTwoImg = (ImageView) tabTwo.findViewById(R.id.tab_img);
        tabTwoImg.setImageResource(R.drawable.ic_teams_gray);
        tabLayout.getTabAt(TOPIC_STREAM_TAB).setCustomView(tabTwo);

        RelativeLayout tabThree = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.custom_tab_headers, null);
        TextView tabThreeText = (TextView) tabThree.findViewById(R.id.tab_txt);
        tabThreeText.setText(R.string.main_tab_check_ins);
        ImageView tabThreeImg = (ImageView) tabThree.findViewById(R.id.tab_img);
        tabThreeImg.setImageResource(R.drawable.ic_checkins_gray);
        tabLayout.getTabAt(CHECK_INS_TAB).setCustomView(tabThree);

        RelativeLayout tabFour = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.custom_tab_headers, null);
        TextView tabFourText = (TextView) tabFour.findViewById(R.id.tab_txt);
        tabFourText.setText(R.string.main_tab_scores);
        ImageView tabFourImg = (ImageView) tabFour.findViewById(R.id.tab_img);
        tabFourImg.setImageResource(R.drawable.ic_scores_gray);
        tabLayout.getTabAt(SCORES_TAB).setCustomView(tabFour);

        RelativeLayout tabFive = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.custom_tab_headers, null);
        TextView tabFiveText = (TextView) tabFive.findViewById(R.id.tab_txt);
        tabFiveText.setText(R.string.main_tab_notifications);
        ImageView tabFiveImg = (ImageView) tabFive.findViewById(R.id.tab_img);
        tabFiveImg.setImageResource(R.drawable.ic_notifications_gray);
        tabLayout.getTabAt(NOTIFICATIONS_TAB).setCustomView(tabFive);

        // Extending ViewPagerOnTabSelectedListener and calling super keeps tab taps moving the
        // pager while these overrides recolour the headers.
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                RelativeLayout tabView = (RelativeLayout) tab.getCustomView();
                ImageView imgCurr = (ImageView) tabView.findViewById(R.id.tab_img);
                TextView txtCurr = (TextView) tabView.findViewById(R.id.tab_txt);
                txtCurr.setTextColor(ContextCompat.getColor(mActivity, R.color.text_main_tab_selected));
                imgCurr.setColorFilter(ContextCompat.getColor(mActivity, R.color.text_main_tab_selected));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                RelativeLayout tabView = (RelativeLayout) tab.getCustomView();
                ImageView imgCurr = (ImageView) tabView.findViewById(R.id.tab_img);
                TextView txtCurr = (TextView) tabView.findViewById(R.id.tab_txt);
                txtCurr.setTextColor(ContextCompat.getColor(mActivity, R.color.text_main_tab_unselected));
                // An unselected icon loses its colour filter entirely instead of receiving an
                // unselected tint, so it falls back to the drawable's own colours.
                imgCurr.clearColorFilter();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
                LogUtils.i(TAG, "ON TAB RESELECT -- USER SELECTS A TEAM FROM OVERLAY ACTIVITY.");
                // Reselecting the topic stream tab while on the topic stream reopens team selection.
                if (tab.getPosition() == TOPIC_STREAM_TAB) {
                    if (mActivity.getPages().isTopicStream()) {
                        mActivity.chooseTeam(mViewPager);
                    }
                }
            }
        });
    }

    /**
     * The activity passed in must be a MainActivity; long polling is resumed against this new
     * instance.
     */
    public void resume(Activity activity) {
        this.mActivity = (MainActivity) activity;
        longPollManager.resume(activity);
    }

    public void pause(){
        longPollManager.pause();
    }

    /**
     * Stops long polling for good and drops the activity reference, so no method that uses
     * mActivity may run afterwards.
     */
    public void destroy(){
        longPollManager.stop();
        mActivity = null;
    }

    /**
     * LANDING_TAB shares index 0 with FRIENDS_STREAM_TAB. These indexes must match the cases in
     * getItem and the five slots of sections.
     */
    private static final int LANDING_TAB = 0;
    public static final int FRIENDS_STREAM_TAB = 0;
    public static final int TOPIC_STREAM_TAB = 1;
    public static final int CHECK_INS_TAB = 2;
    public static final int SCORES_TAB = 3;
    public static final int NOTIFICATIONS_TAB = 4;
    private static final int OFFSCREEN_PAGES_LIMIT = 4;

    @IntDef({FRIENDS_STREAM_TAB, TOPIC_STREAM_TAB, CHECK_INS_TAB, SCORES_TAB, NOTIFICATIONS_TAB})
    public @interface PageId{}

    /**
     * Both start at -1, so no page counts as current until initPages or the first onPageSelected.
     * lastScreenPos takes the old currentScreenPos on every selection.
     */
    private int lastScreenPos = -1;
    @PageId private int currentScreenPos = -1;

    public LongPollManager getLongPollManager() {
        return longPollManager;
    }

    public boolean isCheckIns() {
        return currentScreenPos == CHECK_INS_TAB;
    }

    public boolean isFriendsStream() {
        return currentScreenPos == FRIENDS_STREAM_TAB;
    }

    public boolean isTopicStream() {
        return currentScreenPos == TOPIC_STREAM_TAB;
    }

    /**
     * True only while the topic tab is current and its cached fragment is the team-selection
     * prompt rather than a stream.
     */
    public boolean isTopicPicker(){
        return isTopicStream() && getFragment(TOPIC_STREAM_TAB) instanceof TeamsListPromptFragment;
    }

    public boolean isScoreboard(){
        return currentScreenPos == SCORES_TAB;
    }

    public boolean isNotifications() {
        return currentScreenPos == NOTIFICATIONS_TAB;
    }

    public boolean isAllFansStream(){
        // False while the topic tab is current but its fragment has not been instantiated yet,
        // because the instanceof check fails on null.
        return currentScreenPos == TOPIC_STREAM_TAB && getFragment(TOPIC_STREAM_TAB) instanceof BaseStreamModuleYappsFragment;
    }

    /**
     * The friends and topic tabs are the two pages where long polling stays enabled and posting is
     * routed to a stream.
     */
    public boolean isYappableStream(){
        return currentScreenPos == FRIENDS_STREAM_TAB || currentScreenPos == TOPIC_STREAM_TAB;
    }

    public int getLastScreenPos() {
        return lastScreenPos;
    }

    public void setTeamActivatesImmediately(boolean teamActivatesImmediately) {
        this.teamActivatesImmediately = teamActivatesImmediately;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * Sets the friends page as current and runs pageChanged directly, because the page change
     * listener only reacts to later selections.
     */
    public void initPages(){
        currentScreenPos = FRIENDS_STREAM_TAB;
        pageChanged(FRIENDS_STREAM_TAB);
    }

    /**
     * The is* checks read currentScreenPos, not position, so callers must update currentScreenPos
     * first. For example, selecting scores (3) skips the reload, takes the title from the adapter,
     * restores the default header, pauses long polling because it is not the friends page,
     * activates the scoreboard if it exists, and then hands the title to MainActivity.
     */
    public void pageChanged(int position){

        if(isYappableStream()){
            longPollManager.resumeEnable();
            try {
                reload();
            } catch (ClassCastException e) {
                // we land here if we don't have the right stream fragment at this index
                LogUtils.e(TAG, "Didn't refresh yapps on a stream tab: ClassCastException.");
            }
        }
        String title;
        if(isTopicStream()) {
            // On the topic tab the title is the team header, not the adapter's title, and the
            // header switches to the team style.
            title = teamPage.getHeader();
            teamPage.transitionHeader();
        }else{
            title = mViewPager.getAdapter().getPageTitle(position).toString();
            teamPage.transitionDefaultHeader();
            if(isFriendsStream()) {
                FriendsYappsListFragment fragment = getFriendsPage();
                if (fragment != null) {
                    fragment.updateFollowCounts();
                }
            }else {
                // Every page outside the two stream tabs pauses long polling; the stream-tab
                // branch above turns it back on.
                longPollManager.pause();
            }
            if (isNotifications()) {
                Alerts.refresh(mActivity);
            } else if (isCheckIns()) {
                CheckInNotifications.refresh(mActivity);
            } else if(isScoreboard()){
                EventsListFragment scoreboard = getScoreboard();
                if(scoreboard != null){
                    scoreboard.activate();
                }
            }
        }
        mActivity.pageChanged(title);
    }

    /**
     * Runs before currentScreenPos changes, so getActionStream still resolves the stream being
     * left rather than the one being entered.
     */
    private void pseudoPause(){
        StreamModule yappFragment = getActionStream();
        if(yappFragment != null){
            LogUtils.i(TAG, "longpoll pausing: " + yappFragment.getClass().getSimpleName());
            yappFragment.pagePause();
        }
    }

    public void updateCheckIns() {
    }

    @Nullable
    public EventsListFragment getScoreboard(){
        // Null until the pager has instantiated the scores page; the cast relies on getItem
        // putting an EventsListFragment at that index.
        return (EventsListFragment) getFragment(SCORES_TAB);
    }

    @Nullable
    public CheckInsFragment getCheckIns(){
        return (CheckInsFragment) getFragment(CHECK_INS_TAB);
    }
    @Nullable
    public NotificationsFragment getNotifications(){
        return (NotificationsFragment) getFragment(NOTIFICATIONS_TAB);
    }
    @Nullable
    public StreamModule getTopicPage(){
        Fragment topicFrag = getFragment(TOPIC_STREAM_TAB);
        // The topic tab may hold the team-list prompt instead of a stream, so this checks the type
        // instead of casting.
        return (topicFrag instanceof StreamModule)?((StreamModule)topicFrag):null;
    }

    @Nullable
    public FriendsYappsListFragment getFriendsPage(){
        return  (FriendsYappsListFragment) getFragment(FRIENDS_STREAM_TAB);
    }

    /**
     * Reads the adapter's cache rather than the FragmentManager, so a page not yet instantiated
     * gives null. pos must be within 0 to 4 to index sections.
     */
    private Fragment getFragment(@PageId int pos){
        SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();
        return adapter.getInitializedFragment(pos);
    }

    public void switchToStream(){
        SectionsPagerAdapter adapter = (SectionsPagerAdapter) mViewPager.getAdapter();
        adapter.switchToStream();
    }

    @NonNull
    public TeamPage getTeamPage() {
        return teamPage;
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Kept so switchToStream can remove the old topic fragment directly.
         */
        FragmentManager fm;

        /**
         * Fragment instantiated at each of the five positions, filled by instantiateItem and
         * cleared only for the topic slot in switchToStream. Its length is also the page count.
         */
        Fragment[] sections = new Fragment[5];

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
        }

        public Fragment getInitializedFragment(@PageId int position){
            return sections[position];
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager has no fragment tagged for
         * this position. Each case therefore runs once per page, unless switchToStream has removed
         * the topic fragment.
         */
        @Override
        public Fragment getItem(@PageId int position) {
            LogUtils.i(TAG, "dawg getting item: " + position);
            Fragment fragment = null;
            switch (position) {
                case FRIENDS_STREAM_TAB:
                    FriendsYappsListFragment homeFragment = FriendsYappsListFragment.newInstance("friend_stream",
                            new Team("global", mActivity.getString(R.string.friends_cap)));
                    fragment = homeFragment;
                    homeFragment.setActive(true);
                    homeFragment.setIsGlobal(true);
                    homeFragment.setPageTitle(mActivity.getString(R.string.main_tab_friends));
                    break;
                case TOPIC_STREAM_TAB:
                    // A chosen stream topic gives a TopicStreamFragment. With no topic, a global
                    // TeamPage gives the all-fans stream, and any other state gives the
                    // team-selection prompt.
                    if (teamPage.getStreamTopic() != null) {
                        LogUtils.i(TAG, "dawg init'ing topicStreamFrag: " + teamPage.getStreamTopic().getShort_name());
                        TopicStreamFragment topicFrag = TopicStreamFragment.newInstance(teamPage.getStreamTopic(), teamPage.isFollowingOnly());
                        topicFrag.setActive(teamActivatesImmediately);
                        teamActivatesImmediately = false; // reset this immediately after init'ing the team
                        fragment = topicFrag;
                    } else {
                        if(teamPage.isGlobal()) {
                            LogUtils.i(TAG, "dawg init'ing globalStreamFrag");
                            BaseStreamModuleYappsFragment homeStreamFragment = BaseStreamModuleYappsFragment.newInstance("topic_fan_stream",
                                    new Team("global", mActivity.getString(R.string.tab_fans)));
                            homeStreamFragment.setActive(true);
                            homeStreamFragment.setIsGlobal(true);
                            fragment = homeStreamFragment;
                        }else{
                            LogUtils.i(TAG, "dawg returning teamListFrag");
                            TeamsListPromptFragment topicListFragment = new TeamsListPromptFragment();
                            topicListFragment.setPageTitle("Select Stream");
                            fragment = topicListFragment;
                        }
                    }
                    break;
                case CHECK_INS_TAB:
                    CheckInsFragment checkInFrag = new CheckInsFragment();
                    checkInFrag.setPageTitle(mActivity.getString(R.string.main_tab_check_ins));
                    fragment = checkInFrag;
                    break;
                case SCORES_TAB:
                    Bundle scoreBundle = new Bundle();
                    scoreBundle.putInt("streamType", 0);
                    EventsListFragment eventsFrag = new EventsListFragment();
                    eventsFrag.setArguments(scoreBundle);
                    eventsFrag.setPageTitle(mActivity.getString(R.string.main_tab_scores));
                    fragment = eventsFrag;
                    break;
                case NOTIFICATIONS_TAB:
                    NotificationsFragment notificationsFragment = new NotificationsFragment();
                    notificationsFragment.setPageTitle(mActivity.getString(R.string.main_tab_notifications));
                    fragment = notificationsFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment the FragmentManager already holds for this tag when there
            // is one, so the cache is filled both for new fragments and for fragments restored
            // with the activity.
            final Object item = super.instantiateItem(container, position);
            if (item instanceof Fragment) {
                sections[position] = (Fragment) item;
            }
            return item;
        }



        /**
         * A cached fragment keeps its index. A fragment missing from sections gets POSITION_NONE,
         * which makes notifyDataSetChanged destroy it and ask getItem for a replacement.
         */
        @Override
        public int getItemPosition(Object object) {
            for(int i=0; i < sections.length; i++) {
                if (sections[i] == object) {
                    LogUtils.i(TAG, "dawg getItemPosition for %s: %d", object.toString(), i);
                    return i;
                }
            }
            LogUtils.i(TAG, "dawg getItemPosition for %s: none", object.toString());
            return POSITION_NONE;
        }

        /**
         * Removes and uncaches the current topic fragment, flags the replacement to start active,
         * saves the stream choice and topic, and then asks the pager to rebuild.
         */
        public void switchToStream(){
            LogUtils.i(TAG, "dawg switching to stream ");
            if(sections[TOPIC_STREAM_TAB] != null) {
                LogUtils.i(TAG, "is removing teamPageFrag, dawg. " + sections[TOPIC_STREAM_TAB].getClass().getSimpleName());
                // this takes the fragment out of the fragment pager adapter (that we're using)
                // otherwise we get the old one when we call notifyDataSetChanged() (automatically);
                // committed now, since the pager looks the page up by tag within that call
                fm.beginTransaction().remove(sections[TOPIC_STREAM_TAB]).commitNowAllowingStateLoss();
                sections[TOPIC_STREAM_TAB] = null;
            }
            setTeamActivatesImmediately(true);
            LogUtils.i(TAG, "is switching to topic stream, dawg");
            int lastGlobal = (teamPage.isGlobal())?5:0;
            // The stream type and current topic are saved before the rebuild, so they match the
            // fragment getItem is about to create.
            SYState.setLastMetaStream(mActivity, lastGlobal);
            SYState.setLastTopic(mActivity, teamPage.getStreamTopic());
            LogUtils.i(TAG, "dawg notifying change");
            // getItemPosition now reports the old topic fragment as gone, so the pager calls
            // getItem for position 1. getItem builds a fragment from the current TeamPage state
            // and activates it at once because of the flag set above.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sections.length;
        }

        @Override
        public CharSequence getPageTitle(@PageId int position) {
            // The title follows currentScreenPos; while that is still -1 the default case returns
            // an empty string.
            String title;
            switch (currentScreenPos) {
                case FRIENDS_STREAM_TAB:
                    title = mActivity.getString(R.string.main_tab_friends);
                    break;
                case TOPIC_STREAM_TAB:
                    title = teamPage.getHeader();
                    break;
                case CHECK_INS_TAB:
                    title = mActivity.getString(R.string.main_tab_check_ins);
                    break;
                case SCORES_TAB:
                    title = mActivity.getString(R.string.main_tab_scores);
                    break;
                case NOTIFICATIONS_TAB:
                    title = mActivity.getString(R.string.main_tab_notifications);
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }
    }

    /**
     * Rebuilds the topic tab from the current TeamPage state first, so the page moved to already
     * shows the new stream.
     */
    public void changeToUpdate(int idx) {
        LogUtils.i(TAG, "Changing, with update to "+idx+", dawg");
        switchToStream();
        changeTo(idx);
    }

    public void changeTo(int idx) {
        LogUtils.i(TAG, "Simply changing to " + idx + ", dawg");
        // Guarded because the pager reference may be missing; in that case the call does nothing.
        if(mViewPager != null) {
            mViewPager.setCurrentItem(idx);
        }
    }


    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // The pause must come before the position update so it reaches the stream being left;
            // pageChanged then runs with the new position already in place.
            pseudoPause();
            lastScreenPos = currentScreenPos;
            currentScreenPos = position;
            pageChanged(position);

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public void reload() {
        StreamModule stream = getActionStream();
        if(stream != null){
            stream.reload();
        }
    }

    /**
     * Refreshes alerts, check-in notifications and scoreboard data whichever page is shown; a
     * scoreboard not yet created is skipped.
     */
    public void refreshFragments(boolean includeStream){
        Alerts.refresh(mActivity);
        CheckInNotifications.refresh(mActivity);
        if(getScoreboard() != null){
            getScoreboard().refreshData();
        }
    }

    /**
     * Posting holds the active stream's incoming queue, while doReply releases it; both keep the
     * stream from doing a full reload.
     */
    public void doYapp(){
        longPollManager.goYapping();
        StreamModule stream = getActionStream();
        if(stream != null){
            stream.avoidFullReload();
            stream.holdQueue();
        }
    }

    public void doReply(){
        longPollManager.goYapping();
        StreamModule stream = getActionStream();
        if(stream != null){
            stream.avoidFullReload();
            stream.releaseQueueHold();
        }
    }

    public void optimisticYapp(Yapp yapp){
        StreamModule stream = getActionStream();
        if(stream != null){
            stream.optimisticYapp(yapp);
        }
    }

    public void releaseQueueHold(){
        StreamModule stream = getActionStream();
        if(stream != null){
            stream.releaseQueueHold();
        }
    }

    /**
     * Deletes from both stream tabs whichever page is current, so neither stream keeps that user's
     * items; tabs not yet created are skipped.
     */
    public void doDeleteYappsByUserId(String userId) {
        StreamModule homePage = getFriendsPage();
        if(homePage != null){
            homePage.doDeleteYappsByUserId(userId);
        }
        StreamModule topicPage = getTopicPage();
        if(topicPage != null){
            topicPage.doDeleteYappsByUserId(userId);
        }
    }

    public void highFiveActivityAtIndex(int idx){
        StreamModule stream = getActionStream();
        if(stream != null) {
            stream.highFiveActivityAtIndex(idx);
        }
    }

    /**
     * Null on every tab other than the two streams, and on the topic tab while its fragment is
     * missing or is not a StreamModule.
     */
    private StreamModule getActionStream(){
        StreamModule stream = null;
        if(isTopicStream()){
            stream = getTopicPage();
        }else if (isFriendsStream()){
            stream = getFriendsPage();
        }
        return stream;
    }

    public void reconnectLongPollWithEvent(){
        StreamModule stream = getActionStream();
        if(stream != null){
            stream.reconnectLongPollWithEvent();
        }
    }
    public boolean imageEnlarged(){
        // Only stream pages can have an enlarged image, so any other fragment or a missing one
        // gives false.
        Fragment fragment = getFragment(currentScreenPos);
        return (fragment != null
                && fragment instanceof StreamModule
                && ((StreamModule) fragment).imageEnlarged());
    }
    public boolean reshrinkImage(){
        // Returns false when the current page is not a stream, so the caller can fall back to its
        // own handling.
        Fragment fragment = getFragment(currentScreenPos);
        return (fragment != null
                && fragment instanceof StreamModule
                && ((StreamModule) fragment).reshrinkImage());
    }

    public void addActivity(Yapp newActivity, boolean didWeJustInsert){
        StreamModule stream = getActionStream();
        if(stream != null) {
            stream.addNewYapp(newActivity, didWeJustInsert);
        }
    }

    public void pollYapps() {
        StreamModule actionStream = getActionStream();
        if(actionStream != null){
            actionStream.pollYapps();
        }
    }

    public void refreshYapps(){
        StreamModule actionStream = getActionStream();
        // Skips a stream fragment that is not attached to its activity, in addition to a missing
        // one.
        if(actionStream != null && actionStream.isAdded()) {
            actionStream.refreshYapps();
        }
    }

    public void highFiveFromDetail(){
        StreamModule actionStream = getActionStream();
        if(actionStream != null){
            actionStream.highFiveFromDetail();
        }
    }

    /**
     * Removes the yapp from both stream tabs whichever page is current; a tab not yet created is
     * skipped.
     */
    public void doDeleteYapp(Yapp yapp){
        StreamModule homePage = getFriendsPage();
        if(homePage != null){
            homePage.doDeleteYapp(yapp);
        }
        StreamModule topicPage = getTopicPage();
        if(topicPage != null){
            topicPage.doDeleteYapp(yapp);
        }
    }
}
