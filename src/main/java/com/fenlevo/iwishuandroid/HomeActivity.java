/*
 * Hosts the app's three main pages (your videos, create and account) in a ViewPager tied to a tab
 * bar. Each tab's custom icon switches between an on and an off image as tabs change, and a header
 * shows the current page name. onCreate also shows an error toast when the starting intent carries
 * a nonzero status. logout clears saved settings and returns to LoginActivity, and captureVideo
 * opens VideoCapture. browseVideo lets the user pick a video, whose duration onActivityResult
 * checks before passing it to UploadActivity.
 */
package com.fenlevo.iwishuandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends FragmentActivity {
    private static final String LOGTAG = "HomeActivity";
    Typeface LatoRegular, LatoLight ;
    TextView text_current_section;

    CustomTabLayout MyTabs;
    ViewPager MyPage;
    public SharedPreferences settings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);


        LatoRegular = Typeface.createFromAsset(getAssets(),
                "font/Lato-Regular.ttf");
        LatoLight = Typeface.createFromAsset(getAssets(),
                "font/Lato-Light.ttf");


        Intent callerIntent = getIntent();

        // A caller can pass a nonzero status and a message to have the error shown on arrival; the
        // default 0 shows nothing.
        int status = callerIntent.getIntExtra("status", 0);
        if (status != 0) {
            String errMsg = callerIntent.getStringExtra("message");
            Toast infoToast = Toast.makeText(this, "APPLICATION ERROR!\n" + errMsg, Toast.LENGTH_SHORT);
            TextView infoText=(TextView)infoToast.getView().findViewById(android.R.id.message);
            if( infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
            infoToast.setGravity(Gravity.CENTER, 0, 0);
            infoToast.show();
        }

        MyTabs = (CustomTabLayout) findViewById(R.id.MyTabs);
        MyPage = (ViewPager) findViewById(R.id.MyPage);

        text_current_section = (TextView) findViewById(R.id.text_current_section);
        text_current_section.setTypeface(LatoLight);



        // The tab bar is bound first, then the adapter is set, and only then does createTabIcons
        // run, since it fetches tabs 0 to 2 with getTabAt and gives each a custom view.
        MyTabs.setupWithViewPager(MyPage);
        SetUpViewPager(MyPage);
        createTabIcons();
        // Extending ViewPagerOnTabSelectedListener and calling super keeps the pager moving to the
        // tapped tab's page, while these overrides swap the icons and header text.
        MyTabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(MyPage){
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);

                // Relies on the custom view that createTabIcons set on each tab; a tab without one
                // would fail here.
                ImageView image = (ImageView)tab.getCustomView().findViewById(R.id.tab);

                if(tab.getPosition() == 0) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.videos_on));
                    text_current_section.setText("YOUR VIDEOS");

                }
                else if(tab.getPosition() == 1) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.create_on));
                    text_current_section.setText("CREATE");

                }
                else if(tab.getPosition() == 2) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.account_on));
                    text_current_section.setText("ACCOUNT");

                }


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);

                ImageView image = (ImageView)tab.getCustomView().findViewById(R.id.tab);
                if(tab.getPosition() == 0) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.videos_off));
                }
                else if(tab.getPosition() == 1) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.create_off));
                }
                else if(tab.getPosition() == 2) {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.account_off));
                }

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                super.onTabReselected(tab);
            }
        });


    }

    private void createTabIcons() {


        // The selected position decides which of the three icons starts in its on state and which
        // header text is shown.
        final int pos = MyTabs.getSelectedTabPosition();

        // Each tab gets its own inflated view, because a view can have only one parent and so can
        // serve as the custom view of only one tab.
        ImageView tabOne = (ImageView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView tabTwo = (ImageView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        ImageView tabThree = (ImageView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);

        if(pos == 0) {
            tabOne.setImageDrawable(getResources().getDrawable(R.drawable.videos_on));
            MyTabs.getTabAt(0).setCustomView(tabOne);
            text_current_section.setText("YOUR VIDEOS");
        }
        else {
            tabOne.setImageDrawable(getResources().getDrawable(R.drawable.videos_off));
            MyTabs.getTabAt(0).setCustomView(tabOne);
        }

        if(pos == 1) {
            tabTwo.setImageDrawable(getResources().getDrawable(R.drawable.create_on));
            MyTabs.getTabAt(1).setCustomView(tabTwo);
            text_current_section.setText("CREATE");
        }
        else {
            tabTwo.setImageDrawable(getResources().getDrawable(R.drawable.create_off));
            MyTabs.getTabAt(1).setCustomView(tabTwo);
        }


        if(pos == 2) {
            tabThree.setImageDrawable(getResources().getDrawable(R.drawable.account_on));
            MyTabs.getTabAt(2).setCustomView(tabThree);
            text_current_section.setText("ACCOUNT");
        }
        else {
            tabThree.setImageDrawable(getResources().getDrawable(R.drawable.account_off));
            MyTabs.getTabAt(2).setCustomView(tabThree);
        }




    }

    public void SetUpViewPager(ViewPager viewpage)
    {

        MyViewPageAdapter Adapter = new MyViewPageAdapter(getSupportFragmentManager());

        Adapter.AddFragmentPage(new FragmentYourVideos(), "YOUR VIDEOS");
        Adapter.AddFragmentPage(new FragmentCreate(), "CREATE");
        Adapter.AddFragmentPage(new FragmentAccount(), "ACCOUNT");
        viewpage.setAdapter(Adapter);
        // Opens on the CREATE page rather than the first one.
        viewpage.setCurrentItem(1);


    }


    /**
     * Keeps fragments and titles in two parallel lists, indexed by page position in the order
     * AddFragmentPage was called.
     */
    public class MyViewPageAdapter extends FragmentPagerAdapter
    {

        private List<Fragment> MyFragment = new ArrayList<>();
        private List<String>MyPageTittle = new ArrayList<>();
        public MyViewPageAdapter(FragmentManager manager)
        {
            super(manager);
        }

        public void AddFragmentPage(Fragment Frag, String Title)
        {
            MyFragment.add(Frag);
            MyPageTittle.add(Title);

        }

        @Override
        public Fragment getItem(int position) {
            return MyFragment.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {

            return MyPageTittle.get(position);
        }

        @Override
        public int getCount() {
            // Fixed at 3, matching the three pages SetUpViewPager adds; a fourth page would also
            // need this count and the tab icon code changed.
            return 3;
        }
    }


    public void logout(View v) {
        Log.d(LOGTAG, "logout...");
        // Clearing the file also removes the stored id and email, so FragmentYourVideos sees empty
        // values afterwards, and loggedIn is written back as no. commit writes synchronously, so
        // the change is stored before LoginActivity starts.
        settings = this.getSharedPreferences(getString(R.string.settings_file_name), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        editor.putString("loggedIn", "no");
        editor.commit();
        // Also ends the Facebook SDK login session.
        LoginManager.getInstance().logOut();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        Log.d(LOGTAG, "Finishing the home activity now...");
        // Finishing removes this activity from the back stack, so Back from the login screen does
        // not return here.
        this.finish();
    }

    public void captureVideo(View v) {
        Log.d(LOGTAG, "captureVideo...");
        Intent intent = new Intent(this, VideoCapture.class);
        startActivity(intent);
        Log.d(LOGTAG, "Finishing the home activity now...");
        this.finish();

    }

    public void browseVideo(View v) {
        Log.d(LOGTAG, "browseVideo...");
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        // onActivityResult checks only the result code, not this request code.
        startActivityForResult(intent,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
                if(resultCode == RESULT_OK){
                    Log.d(LOGTAG, "Selected:" + imageReturnedIntent.getDataString());
                    // The retriever reads the picked content URI; the duration key yields
                    // milliseconds as a string.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(this, imageReturnedIntent.getData());
                    String time = retriever
                            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A file with no duration metadata can't be measured and is taken as it is.
                    long duration = time == null ? 0 : Long.parseLong(time);
                    Log.d(LOGTAG, "Duration:" + duration);
                    // A video passes if it is at most 10% over the limit. For a limit of 30000 ms,
                    // clips up to 33000 ms are accepted, and the message says 30 seconds, since
                    // integer division drops any remainder.
                    int max_video_duration = getResources().getInteger(R.integer.max_video_duration);
                    int secs = max_video_duration / 1000;
                    if (duration > max_video_duration*1.1) {
                        Toast infoToast = Toast.makeText(this, "VIDEO TOO LONG!\nChoose a video of " + secs + " seconds maximum", Toast.LENGTH_SHORT);
                        TextView infoText=(TextView)infoToast.getView().findViewById(android.R.id.message);
                        if( infoText != null) infoText.setGravity(Gravity.CENTER_HORIZONTAL);
                        infoToast.setGravity(Gravity.CENTER, 0, 0);
                        infoToast.show();
                    }
                    else {
                        // The URI goes along as a string extra, and this activity finishes so the
                        // upload screen replaces it.
                        Intent finishIntent = new Intent(this, UploadActivity.class);
                        finishIntent.putExtra("videoURI",imageReturnedIntent.getDataString());
                        startActivity(finishIntent);
                        Log.d(LOGTAG, "Finishing the home activity now...");
                        this.finish();
                    }
                }
                else{
                    Log.d(LOGTAG, "Video selection canceled");
                }
    }



}
