/*
 * Screen for choosing one of seven themes by swiping through a ViewPager and saving the chosen
 * number, 1 to 7, under "theme" in an AppPreferences store. initViews inflates the layout and
 * wires the back area, the confirm button and the pager. It also sets the look for the first page
 * itself, since no page-selected callback arrives for that page. On each later swipe,
 * onPageSelected restyles the header, the button, the theme name, the seven indicator dots and the
 * status text. selectedTheme is the state these share: the page listener keeps it equal to
 * position plus one, and the confirm button writes it to the store. The adapter inflates one
 * layout per position. Leaving the screen finishes it, and destroying it kills the process.
 */
package jp.gartenia.android.swipe_plus;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.grandcentrix.tray.AppPreferences;

public class ThemeSettingActivity extends android.support.v4.app.FragmentActivity {
    LinearLayout backLayout;
    /**
     * Page dots, one per theme; each branch of onPageSelected turns exactly one of them on and the
     * other six off.
     */
    ImageView indicator1,indicator2,indicator3,indicator4,indicator5,indicator6,indicator7;
    /**
     * Its background drawable follows the current page; tapping it saves selectedTheme and closes
     * the screen.
     */
    RelativeLayout confirmButton;
    /**
     * themeNameText shows the name of the page's theme; settingText shows te152 when the page is
     * the stored theme and te144 otherwise.
     */
    TextView themeNameText,settingText;
    private SharedPreferences prefs = null;
    /**
     * Theme number store: getInt reads a key with a default and put writes it; "theme" holds 1 to 7.
     */
    AppPreferences themePrefs;

    // ViewPagerのインスタンス
    private ViewPager viewPager;

    // ViewPagerアダプター
    private ThemePagerAdapter pagerAdapter;

    // ページ
    LinearLayout currentPage = null;

    /** ページの数 */
    private int themeCount = 7;

    /**
     * Theme number from 1 to 7, kept equal to the pager position plus one; this is the value the
     * confirm button saves.
     */
    int selectedTheme = 1;

    /**
     * Builds the whole screen from scratch and is called from onCreate and again on each handled
     * configuration change, so everything it sets, including selectedTheme and the pager position,
     * starts over at the first theme.
     */
    public void initViews() {

        setContentView(R.layout.theme_setting_activity);

        // The pager opens on position 0 and onPageSelected is not called for that first page, so
        // the number must be reset to 1 here to match it.
        selectedTheme = 1;
        backLayout = (LinearLayout)findViewById(R.id.back);
        indicator1 = (ImageView)findViewById(R.id.selector1);
        indicator2 = (ImageView)findViewById(R.id.selector2);
        indicator3 = (ImageView)findViewById(R.id.selector3);
        indicator4 = (ImageView)findViewById(R.id.selector4);
        indicator5 = (ImageView)findViewById(R.id.selector5);
        indicator6 = (ImageView)findViewById(R.id.selector6);
        indicator7 = (ImageView)findViewById(R.id.selector7);
        themeNameText = (TextView)findViewById(R.id.theme_name_text);
        settingText = (TextView)findViewById(R.id.setting_text);
        confirmButton = (RelativeLayout)findViewById(R.id.button1);

        // The first page's button look is set directly for the same reason: no page-selected
        // callback arrives for it.
        confirmButton.setBackgroundResource(R.drawable.theme_settei_click1);

        // Example: with theme 3 stored, the first page shows te144, and swiping to position 2
        // switches the text to te152.
        if( themePrefs.getInt("theme", 1) == 1 ){
            settingText.setText(getString(R.string.te152));

        } else {
            settingText.setText(getString(R.string.te144));

        }

        // The header area acts as a back control: it closes the screen without saving the
        // selection.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves only what is selected now; if there has been no swipe since initViews,
                // this is theme 1.
                themePrefs.put("theme", selectedTheme);
                finish();
            }
        });

        pagerAdapter = new ThemePagerAdapter(this);
        viewPager = (ViewPager)findViewById(R.id.awesomepager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps two pages alive on each side of the current one, so up to five pages exist at
        // once; pages further away are passed to destroyItem.
        viewPager.setOffscreenPageLimit(2);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Worked example: landing on position 3 gives selectedTheme 4, the back4 and
                // click4 drawables, name te148, and indicator4 on with the other six off.
                selectedTheme = position+1;
                // All seven blocks follow one pattern; adding a theme needs another block here, a
                // layout branch in instantiateItem, an indicator and a higher themeCount.
                if( position == 0 ) {
                    try{//実行したい処理
                        backLayout.setBackgroundResource(R.drawable.theme_title_back1);
                        confirmButton.setBackgroundResource(R.drawable.theme_settei_click1);
                        themeNameText.setText(getString(R.string.te145));
                        indicator1.setImageResource(R.drawable.select_on);
                        indicator2.setImageResource(R.drawable.select_off);
                        indicator3.setImageResource(R.drawable.select_off);
                        indicator4.setImageResource(R.drawable.select_off);
                        indicator5.setImageResource(R.drawable.select_off);
                        indicator6.setImageResource(R.drawable.select_off);
                        indicator7.setImageResource(R.drawable.select_off);
                        // The stored number is read again on every page change rather than cached,
                        // and it is compared with this page's theme number, here 1.
                        if( themePrefs.getInt("theme", 1) == 1 ){
                            settingText.setText(getString(R.string.te152));

                        } else {
                            settingText.setText(getString(R.string.te144));

                        }
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }
                // Same steps as for position 0, with the second set of drawables and name te146,
                // and a match on stored theme 2.
                if( position == 1 ) {
                    try{//実行したい処理
                        backLayout.setBackgroundResource(R.drawable.theme_title_back2);
                        confirmButton.setBackgroundResource(R.drawable.theme_settei_click2);
                        themeNameText.setText(getString(R.string.te146));
                        indicator1.setImageResource(R.drawable.select_off);
                        indicator2.setImageResource(R.drawable.select_on);
                        indicator3.setImageResource(R.drawable.select_off);
                        indicator4.setImageResource(R.drawable.select_off);
                        indicator5.setImageResource(R.drawable.select_off);
                        indicator6.setImageResource(R.drawable.select_off);
                        indicator7.setImageResource(R.drawable.select_off);
                        if( themePrefs.getInt("theme", 1) == 2 ){
                            settingText.setText(getString(R.string.te152));

                        } else {
                            settingText.setText(getString(R.string.te144));

                        }
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }
                if( position == 2 ) {
                    try{//実行したい処理
                        backLayout.setBackgroundResource(R.drawable.theme_title_back3);
                        confirmButton.setBackgroundResource(R.drawable.theme_settei_click3);
                        themeNameText.setText(getString(R.string.te147));
                        indicator1.setImageResource(R.drawable.select_off);
                        indicator2.setImageResource(R.drawable.select_off);
                        indicator3.setImageResource(R.drawable.select_on);
                        indicator4.setImageResource(R.drawable.select_off);
                        indicator5.setImageResource(R.drawable.select_off);
                        indicator6.setImageResource(R.drawable.select_off);
                        indicator7.setImageResource(R.drawable.select_off);
                        if( themePrefs.getInt("theme", 1) == 3 ){
                            settingText.setText(getString(R.string.te152));

                        } else {
                            settingText.setText(getString(R.string.te144));
                        }
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }
                if( position == 3 ) {
                    try{//実行したい処理
                        backLayout.setBackgroundResource(R.drawable.theme_title_back4);
                        confirmButton.setBackgroundResource(R.drawable.theme_settei_click4);
                        themeNameText.setText(getString(R.string.te148));
                        indicator1.setImageResource(R.drawable.select_off);
                        indicator2.setImageResource(R.drawable.select_off);
                        indicator3.setImageResource(R.drawable.select_off);
                        indicator4.setImageResource(R.drawable.select_on);
                        indicator5.setImageResource(R.drawable.select_off);
                        indicator6.setImageResource(R.drawable.select_off);
                        indicator7.setImageResource(R.drawable.select_off);
                        if( themePrefs.getInt("theme", 1) == 4 ){
                            settingText.setText(getString(R.string.te152));

                        } else {
                            settingText.setText(getString(R.string.te144));
                        }
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }
                if( position == 4) {
                    try{//実行したい処理
                        backLayout.setBackgroundResource(R.drawable.theme_title_back5);
                        confirmButton.setBackgroundResource(R.drawable.theme_settei_click5);
                        themeNameText.setText(getString(R.string.te149));
                        indicator1.setImageResource(R.drawable.select_off);
                        indicator2.setImageResource(R.drawable.select_off);
                        indicator3.setImageResource(R.drawable.select_off);
                        indicator4.setImageResource(R.drawable.select_off);
                        indicator5.setImageResource(R.drawable.select_on);
                        indicator6.setImageResource(R.drawable.select_off);
                        indicator7.setImageResource(R.drawable.select_off);
                        if( themePrefs.getInt("theme", 1) == 5 ){
                            settingText.setText(getString(R.string.te152));

                        } else {
                            settingText.setText(getString(R.string.te144));
                        }
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }
                if( position == 5) {
                    try{//実行したい処理
                        backLayout.setBackgroundResource(R.drawable.theme_title_back6);
                        confirmButton.setBackgroundResource(R.drawable.theme_settei_click6);
                        themeNameText.setText(getString(R.string.te150));
                        indicator1.setImageResource(R.drawable.select_off);
                        indicator2.setImageResource(R.drawable.select_off);
                        indicator3.setImageResource(R.drawable.select_off);
                        indicator4.setImageResource(R.drawable.select_off);
                        indicator5.setImageResource(R.drawable.select_off);
                        indicator6.setImageResource(R.drawable.select_on);
                        indicator7.setImageResource(R.drawable.select_off);
                        if( themePrefs.getInt("theme", 1) == 6 ){
                            settingText.setText(getString(R.string.te152));

                        } else {
                            settingText.setText(getString(R.string.te144));

                        }
                    }catch(Exception e){
                        e.getStackTrace();
                    }
                }
                // Last page, theme 7; no higher position arrives, because getCount returns
                // themeCount.
                if( position == 6 ) {
                    try {//実行したい処理
                        backLayout.setBackgroundResource(R.drawable.theme_title_back7);
                        confirmButton.setBackgroundResource(R.drawable.theme_settei_click7);
                        themeNameText.setText(getString(R.string.te151));
                        indicator1.setImageResource(R.drawable.select_off);
                        indicator2.setImageResource(R.drawable.select_off);
                        indicator3.setImageResource(R.drawable.select_off);
                        indicator4.setImageResource(R.drawable.select_off);
                        indicator5.setImageResource(R.drawable.select_off);
                        indicator6.setImageResource(R.drawable.select_off);
                        indicator7.setImageResource(R.drawable.select_on);
                        if( themePrefs.getInt("theme", 1) == 7 ){
                            settingText.setText(getString(R.string.te152));

                        } else {
                            settingText.setText(getString(R.string.te144));

                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }

            // Scroll progress and scroll state are not used; only the page that settles matters.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }


        });

    }





    @Override
    public void onConfigurationChanged(Configuration config) {
        // Runs only when the activity handles the configuration change itself. Because the layout
        // is inflated again, the pager returns to the first page and any unsaved selection is
        // dropped.
        initViews();
        super.onConfigurationChanged(config);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        prefs = this.getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
        // Must be created before initViews, which reads "theme" from it.
        themePrefs = new AppPreferences(this);

        initViews();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the whole process that hosts this activity once it is destroyed, so any other
        // component running in that same process stops with it.
        Process.killProcess(Process.myPid());
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        // Leaving the screen in any way closes it, which leads to onDestroy and so to the process
        // being killed.
        finish();
        super.onStop();
    }


    /**
     * テーマのViewPagerアダプター
     *
     */
    private class ThemePagerAdapter extends PagerAdapter {
        /** レイアウトインフレーター */
        private LayoutInflater inflater;



        /**
         * コンストラクタ
         * @param context
         */
        public ThemePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Removes the page the pager drops, so a page made again is not added on top of it.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * ページ数を取得
         */
        @Override
        public int getCount() {
            return themeCount;
        }

        /**
         * Inflates the layout for the requested position, adds it to the pager and returns the
         * view itself as the page key, which isViewFromObject relies on.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            if (position == 0) {
                // Inflated with no parent, so the pager applies its own layout params when the
                // view is added below.
                currentPage = (LinearLayout) inflater.inflate(R.layout.theme1, null);
            }
            if (position == 1) {
                currentPage = (LinearLayout) inflater.inflate(R.layout.theme2, null);
            }
            if (position == 2) {
                currentPage = (LinearLayout) inflater.inflate(R.layout.theme3, null);
            }
            if (position == 3) {
                currentPage = (LinearLayout) inflater.inflate(R.layout.theme4, null);
            }
            if (position == 4) {
                currentPage = (LinearLayout) inflater.inflate(R.layout.theme5, null);
            }
            if (position == 5) {
                currentPage = (LinearLayout) inflater.inflate(R.layout.theme6, null);
            }
            if (position == 6) {
                currentPage = (LinearLayout) inflater.inflate(R.layout.theme7, null);
            }

            // ViewPagerに追加
            container.addView(currentPage);
            // 生成したページを返す
            return currentPage;
        }

        /**
         * 生成したViewを保存するメソッド
         */
        @Override
        public Parcelable saveState() {
            // 特に状態を保存しなくてよい場合はnullを返す
            return null;
        }

        /**
         * 生成したViewの復元時メソッド
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Nothing is batched between startUpdate and finishUpdate; pages are added and removed
         * directly in instantiateItem and destroyItem.
         */
        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // A plain identity check works because instantiateItem returns the page view as its
            // own key.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as stale whenever the adapter reports a data change, so the pager
            // would rebuild all pages rather than keep any.
            return PagerAdapter.POSITION_NONE;
        }

    }

}
