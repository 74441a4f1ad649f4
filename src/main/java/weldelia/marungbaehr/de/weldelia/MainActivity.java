/*
 * MainActivity hosts a single content frame and swaps fragments into it: an intro tour, a loading
 * screen, or one screen per navigation drawer item. On a first start it shows the tour and fetches
 * free product data in the background. On later starts it builds the drawer and toolbar and
 * silently checks for product updates. Worker threads ask the Manager to check, download and
 * insert product data or load purchases, then return to the UI thread to dismiss dialogs, leave
 * the loading screen through initView, or notify the OnUpdateListener. Purchase results arrive
 * through the Observer callback update, and the static _instance lets other classes and inner
 * callbacks reach the most recently created activity.
 */
package weldelia.marungbaehr.de.weldelia;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.models.Product;
import weldelia.marungbaehr.de.weldelia.services.API;
import weldelia.marungbaehr.de.weldelia.utils.IabResult;
import weldelia.marungbaehr.de.weldelia.utils.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import javax.net.ssl.HttpsURLConnection;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, Observer
{
    /**
     * Set in onCreate to the newest activity instance. Returned by getInstance and used as the
     * Context for dialogs built from worker-thread callbacks.
     */
    private static MainActivity _instance;
    private Manager _manager = null;
    private ProgressDialog _progressDialog = null;
    /**
     * Resource id of the drawer item whose screen is shown, or -1 before initView or a restore
     * sets it. It is saved under "selectedItem" so a recreated activity shows the same screen. The
     * close listener displays this id, so a navigation tap only records it.
     */
    private int _selectedItem = -1;
    /**
     * Read from the "firstStart" preference, which defaults to true, so a fresh install counts as
     * a first start.
     */
    private boolean mIsFirstStart = false;
    /**
     * Gates initView. While false, initView shows the loading screen instead of the drawer UI.
     * restorePurchases sets it to true once product data has been inserted.
     */
    private boolean mLoadedInitialData = false;
    /**
     * Becomes true after the first full setup in initView. The drawer toggle, back-stack listener
     * and Plus button listener are then attached only once. Later initView calls only show the
     * action bar, unlock the drawer and return to the main screen.
     */
    private boolean initedView = false;
    /**
     * Looked up lazily by lockDrawer or initView. unlockDrawer uses it without a lookup, so one of
     * those must have run first.
     */
    private DrawerLayout _drawer = null;
    /**
     * Built once in initView. It swaps the screen only after the drawer has finished closing.
     */
    private DrawerLayout.SimpleDrawerListener _drawerListenerForClose;
    private FrameLayout mFrameLayout;
    /**
     * Highest-year product found by loadPlusVersionIfAvailable. The Plus dialog title shows its
     * year only after that load has run once.
     */
    private Product _newestProduct;
    /**
     * True while the loading screen is up. It stops the drawer close listener from replacing the
     * loading fragment with a menu screen.
     */
    private boolean isLoading = false;
    /**
     * Callback fired after product data has been inserted. In the dialog path it runs on the UI
     * thread. In the silent path of restorePurchases it runs on the worker thread that did the
     * download.
     */
    public interface OnUpdateListener
    {
        void onUpdatedData();
    }
    private OnUpdateListener mListener;

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void setOnUpdateListener(OnUpdateListener listener)
    {
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        // The Manager singleton is reused across activity instances. A new one is built only when
        // none exists yet, and this activity registers as its observer to receive purchase events
        // until it is destroyed.
        _manager = Manager.getInstance();
        if(_manager == null)
            _manager = new Manager(this);
        _manager.addObserver(this);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        mFrameLayout = findViewById(R.id.content_frame);
        mIsFirstStart = pref.getBoolean("firstStart", true);
        // On a later start the data is assumed to be present already, so initView can build the
        // drawer UI directly.
        mLoadedInitialData = !mIsFirstStart;

        if (mIsFirstStart)
        {
            // The tour runs while free data downloads in the background. startTour hides the
            // action bar and locks the drawer, so the menu stays closed during this time.
            startTour();
            loadFreeProductsIfAvailable();
            // The flag is cleared right away. The tour and the free download therefore run only on
            // this start, whether or not the download succeeds.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("firstStart", false);
            editor.apply();
            // An entry stored at today's index means initial data is already present. The index
            // is 0 on an empty table too, so the entry itself is looked up.
            long index = Manager.getInstance().readAbsoluteIndexPositionOfCalendarEntryDate(new Date());
            if(index > -1 && Manager.getInstance().loadCalendarEntryAtAbsoluteIndexPosition(index) != null)
                mLoadedInitialData = true;
        } else
        {
            // Builds the UI, restoring the selected screen from the saved state, and then runs a
            // silent update check. Silent means that a missing network or an empty update list
            // produces only log lines, not dialogs.
            initView(savedInstanceState);
            checkForUpdates(true);
        }
    }

    public void startTour()
    {
        startTour(false, false);
    }

    public void startTour(boolean fromHelp)
    {
        startTour(fromHelp, false);
    }

    public void startTour(boolean fromHelp, boolean fromNewProduct)
    {
        startTour(fromHelp, fromNewProduct, false);
    }

    /**
     * Hides the action bar and locks the drawer so the tour cannot be left through the menu. A
     * bundle is attached only when fromHelp or fromNewProduct is true. So startTour(false, false,
     * true) passes no arguments, and its never-again flag is dropped. commitAllowingStateLoss lets
     * this run from callbacks posted by worker threads.
     */
    public void startTour(boolean fromHelp, boolean fromNewProduct, boolean hasDialogNeverAgainOption)
    {
        getSupportActionBar().hide();
        lockDrawer();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        IntroFragment introFragment = new IntroFragment();
        if(fromHelp || fromNewProduct)
        {
            Bundle bundle = new Bundle();
            bundle.putBoolean("from_help", fromHelp);
            bundle.putBoolean("from_new_product", fromNewProduct);
            bundle.putBoolean("show_never_again", hasDialogNeverAgainOption);
            introFragment.setArguments(bundle);
        }
        transaction.replace(R.id.content_frame, introFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The fragment is tagged "loading". The restore paths look it up by this tag and call initView
     * only while it is visible. isLoading keeps the drawer close listener from replacing it.
     */
    public void showLoadingScreen()
    {
        isLoading = true;
        lockDrawer();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.content_frame, new LoadingFragment(), "loading");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Looks up the drawer itself because it can run before initView, for example from onCreate
     * through startTour. A failure to set the lock mode is printed rather than thrown.
     */
    public void lockDrawer()
    {
        if(_drawer == null)
            _drawer = findViewById(R.id.drawer_layout);
        try
        {
            _drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void unlockDrawer()
    {
        _drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
    }

    /**
     * Builds the drawer UI once mLoadedInitialData is true; otherwise it shows the loading screen.
     * restorePurchases later sets the flag and calls initView(null) again, which takes the first
     * branch.
     */
    public void initView(Bundle savedInstanceState)
    {
        isLoading = false;
        if(mLoadedInitialData)
        {
            try
            {
                PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
                SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                // The stored code defaults to 0 in the package-named preferences. The block
                // therefore runs on the first run with data and after every upgrade; storing the
                // installed code afterwards keeps it from running again. For example, stored 0 and
                // installed 5 runs the block once and stores 5, and the next run sees 5 == 5 and
                // skips it.
                int prevVersion = prefs.getInt("version", 0);
                if(pInfo.versionCode > prevVersion)
                {
                    // The notice dialog appears only when the installed version code equals this
                    // exact value, not for later versions.
                    if(pInfo.versionCode == 2019002)
                    {
                        new AlertDialog.Builder(this)
                                .setTitle("Neuplatzierung der Widgets")
                                .setMessage("Leider ist es aus technischen Gründen notwendig die Widgets neu zu platzieren. Bitte entschuldigen Sie die Unannehmlichkeiten")
                                .setPositiveButton(android.R.string.yes, null)
                                .show();
                    }
                    prefs.edit().putInt("version", pInfo.versionCode).apply();
                }
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            final NavigationView navigationView = findViewById(R.id.nav_view);
            if(!initedView)
            {
                // The listener is created here but attached only inside the toolbar branch below,
                // together with the toggle.
                _drawerListenerForClose = getDrawerListenerForClose();

                if(_drawer == null)
                    _drawer = findViewById(R.id.drawer_layout);
                final Toolbar toolbar = findViewById(R.id.toolbar);
                getSupportActionBar().show();
                unlockDrawer();
                if(toolbar != null)
                {
                    // The toggle links the toolbar icon to the drawer. syncState makes the icon
                    // match the drawer's current open or closed state.
                    final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, _drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                    drawerToggle.syncState();
                    _drawer.addDrawerListener(drawerToggle);
                    _drawer.addDrawerListener(_drawerListenerForClose);

                    // When the back stack has entries, this replaces the menu icon with an arrow
                    // and locks the drawer. A navigation tap then acts as Back. When the stack
                    // empties, it restores the toggle icon and unlocks the drawer, and a
                    // navigation tap opens the drawer.
                    getSupportFragmentManager().addOnBackStackChangedListener(
                            new FragmentManager.OnBackStackChangedListener()
                            {
                                public void onBackStackChanged()
                                {
                                    if(getSupportFragmentManager().getBackStackEntryCount() > 0)
                                    {
                                        final DrawerArrowDrawable drawerArrowDrawable = new DrawerArrowDrawable(MainActivity.this.getApplicationContext());
                                        drawerArrowDrawable.setColor(Color.WHITE);
                                        // DrawerArrowDrawable draws the menu icon at progress 0
                                        // and the arrow at progress 1. Animating 0 to 1 over 250
                                        // ms with deceleration morphs the icon into the back
                                        // arrow.
                                        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
                                        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                                        {
                                            public void onAnimationUpdate(ValueAnimator valueAnimator)
                                            {
                                                final Float slideOffset = (Float) valueAnimator.getAnimatedValue();
                                                drawerArrowDrawable.setProgress(slideOffset);
                                            }
                                        });
                                        anim.setInterpolator(new DecelerateInterpolator());
                                        anim.setDuration(250 * 1);
                                        anim.start();
                                        toolbar.setNavigationIcon(drawerArrowDrawable);
                                        toolbar.setNavigationOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                MainActivity.this.onBackPressed();
                                            }
                                        });
                                        MainActivity.this.lockDrawer();
                                    } else
                                    {
                                        MainActivity.this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                                        drawerToggle.syncState();
                                        toolbar.setNavigationOnClickListener(new View.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(View v)
                                            {
                                                _drawer.openDrawer(Gravity.START);
                                            }
                                        });
                                        MainActivity.this.unlockDrawer();
                                    }
                                }
                            });
                }
                navigationView.setNavigationItemSelectedListener(this);
                // On a recreation the saved drawer item is shown again; otherwise the UI starts on
                // the main screen.
                if (savedInstanceState != null)
                {
                    _selectedItem = savedInstanceState.getInt("selectedItem");
                } else
                {
                    _selectedItem = R.id.nav_main;
                }
                Button btPlus = findViewById(R.id.btnNavPlus);
                // The Plus dialog has two actions. "Erwerben" loads the product list in the
                // background and then starts purchasing the highest-year product.
                // "Wiederherstellen" restores all earlier purchases behind the loading screen.
                btPlus.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE: // Erwerben
                                        loadPlusVersionIfAvailable();
                                        dialog.dismiss();
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL: // Wiederherstellen
                                        startRestoringProducts();
                                        break;
                                }
                            }
                        };
                        new android.app.AlertDialog.Builder(_instance)
                                .setTitle("Plus-Version der Losungen" + (_newestProduct != null ? " " + _newestProduct.year : ""))
                                .setMessage("Neben den beiden Bibeltexten enthält die Plus-Version einen dritten Text. Außerdem wird die Notizfunktion freigeschaltet.")
                                .setPositiveButton("Erwerben", listener)
                                .setNeutralButton("Wiederherstellen", listener)
                                .show();
                    }
                });
                // set item as selected to persist highlight
                navigationView.setCheckedItem(_selectedItem);
                // show initial screen
                displaySelectedScreen(_selectedItem);
                initedView = true;
            } else
            {
                // Repeat calls, such as after the loading screen or a restore, always return to
                // the main screen and drop the earlier selection.
                getSupportActionBar().show();
                unlockDrawer();
                _selectedItem = R.id.nav_main;
                navigationView.setCheckedItem(_selectedItem);
                displaySelectedScreen(_selectedItem);
            }
        } else
        {
            showLoadingScreen();
        }
    }

    private DrawerLayout.SimpleDrawerListener getDrawerListenerForClose()
    {
        // The menu screen is replaced only when the drawer closes, so the swap does not stutter
        // the closing animation. While the loading screen is up, closing does nothing, which keeps
        // that fragment in place.
        return new DrawerLayout.SimpleDrawerListener()
        {
            @Override
            public void onDrawerClosed(View drawerView)
            {
                if(!isLoading)
                {
                    displaySelectedScreen(_selectedItem);
                    super.onDrawerClosed(drawerView);
                }
            }
        };
    }

    @Override
    protected void onDestroy()
    {
        // The Manager outlives this activity. Removing the registration stops it from delivering
        // purchase events to a destroyed instance.
        _manager.deleteObserver(this);
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The frame reference is refreshed here and in onResume and onConfigurationChanged. This
        // way showContentFrame acts on the view of the current layout.
        mFrameLayout = findViewById(R.id.content_frame);
        if (savedInstanceState != null)
        {
            _selectedItem = savedInstanceState.getInt("selectedItem");
            // Shows a new fragment for the restored item, so the screen matches the restored
            // selection.
            displaySelectedScreen(_selectedItem);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mFrameLayout = findViewById(R.id.content_frame);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mFrameLayout = findViewById(R.id.content_frame);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // save selected item id in order to restore it after rotation
        outState.putInt("selectedItem", _selectedItem);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer. Only with the drawer closed does it reach the default
        // handling, which pops the fragment back stack or finishes the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        } else
        {
            super.onBackPressed();
        }
    }

    private void displaySelectedScreen(int itemId)
    {
        displaySelectedScreen(itemId, null);
    }

    /**
     * Maps a drawer item id to a new fragment instance. An unknown id, such as the initial -1,
     * shows nothing but still invalidates the options menu. The enter animation is a fade-in; the
     * exit animation is 0, meaning none.
     */
    private void displaySelectedScreen(int itemId, Bundle arguments)
    {
        Fragment fragment = null;
        switch (itemId)
        {
            case R.id.nav_main:
                fragment = new MainFragment();
                break;
            case R.id.nav_month:
                fragment = new MonthFragment();
                break;
            case R.id.nav_year:
                fragment = new YearFragment();
                break;
            case R.id.nav_comments:
                fragment = new CommentOverviewFragment();
                break;
            case R.id.nav_info:
                fragment = new InfoFragment();
                break;
            case R.id.nav_settings:
                fragment = new SettingsFragment();
                break;
            case R.id.nav_help:
                fragment = new HelpFragment();
                break;
            default:
                break;
        }
        if (fragment != null)
        {
            if(arguments != null)
                fragment.setArguments(arguments);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.animator.fragment_fade_in, 0);
            transaction.replace(R.id.content_frame, fragment);
            // Like the intro and loading screens, this may run after the state has been saved, when
            // a background worker finishes late.
            transaction.commitAllowingStateLoss();
        }
        // Makes the framework rebuild the options menu so it matches the screen just shown.
        supportInvalidateOptionsMenu();
    }

    private void closeNavigationDrawer()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Makes the frame visible again after onNavigationItemSelected hid it. The null check covers
     * calls made before the frame has been looked up.
     */
    public void showContentFrame()
    {
        if(mFrameLayout != null)
            mFrameLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // Choosing another item records it and hides the frame; the close listener then shows the
        // new screen. Tapping the item already shown leaves the frame visible, but closing the
        // drawer still rebuilds that same screen.
        if(_selectedItem != item.getItemId())
        {
            _selectedItem = item.getItemId();
            FrameLayout frameLayout = findViewById(R.id.content_frame);
            frameLayout.setVisibility(View.INVISIBLE);
        }
        closeNavigationDrawer();
        return true;
    }

    /**
     * Returns the activity most recently created, or null before any onCreate.
     */
    public static MainActivity getInstance()
    {
        return _instance;
    }

    /**
     * Counts as online only when the system reports an active network that is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Stores the check time, then asks the Manager for updatable products on a worker thread.
     * Results are handled on the UI thread: possibly showing the new-product tour, then
     * downloading every updatable product silently. When silent is false, the user sees a dialog
     * for no network, an error, or no updates.
     */
    public void checkForUpdates(final boolean silent)
    {
        if(!isNetworkAvailable())
        {
            if(!silent)
                showMessageDialog("Keine Internetverbindung");
            else
                Log.i(getClass().getSimpleName(), "No connectivity: Update check skipped");
            return;
        }
        Log.i(getClass().getSimpleName(), "Checking for updates");
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final Date now = new Date();
        SharedPreferences.Editor editor = pref.edit();
        // The timestamp is stored before the worker starts, so it records attempts, including ones
        // that fail.
        editor.putLong("last_update", now.getTime());
        editor.apply();
        final Manager manager = _manager;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<Product> updatableProducts;
                try
                {
                    updatableProducts = manager.checkForUpdatableProducts();
                }
                catch (Exception ex)
                {
                    if(!silent)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showMessageDialog(ex.getLocalizedMessage());
                            }
                        });
                    }
                    else
                    {
                        Log.i(getClass().getSimpleName(), String.valueOf(ex.getLocalizedMessage()));
                    }
                    return;
                }
                // updatableProducts cannot be null here, because any exception from the check has
                // already returned.
                Log.i(getClass().getSimpleName(), String.format("Updatable products: %d", updatableProducts.size()));
                if(updatableProducts.size() == 0)
                {
                    if(!silent)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AlertDialog.Builder builder = new AlertDialog.Builder(_instance);
                                builder.setMessage("Keine Updates verfügbar")
                                        .setPositiveButton("OK", null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                    }
                }
                else
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Copies the list, refills the original, and keeps the product with
                            // the highest year. For example, years 2023 and 2024 give
                            // newestProduct = 2024. On ties, the first such product in the list is
                            // kept.
                            final ArrayList<Product> products = new ArrayList<>();
                            products.addAll(updatableProducts);
                            // Determine if update of latest product was available
                            updatableProducts.clear();
                            Product newestProduct = null;
                            for(Product p : products)
                            {
                                updatableProducts.add(p);
                                if(newestProduct == null || p.year > newestProduct.year)
                                    newestProduct = p;
                            }
                            if(!silent || updatableProducts.size() != 0)
                            {
                                // The new-product tour is considered only for an unpurchased
                                // newest product whose year exceeds the fixed threshold. Per-year
                                // preference keys keep the settings for each year separate.
                                if(newestProduct != null && !newestProduct.purchased && newestProduct.year > 2020)
                                {
                                    // Check for new product
                                    if(!pref.getBoolean("new_product_dialog_show_never_for_year_" + newestProduct.year, false))
                                    {
                                        // A flag left by an earlier check shows the tour now. The
                                        // check then records when it was shown and clears the
                                        // flag, so it runs only once.
                                        if(pref.getBoolean("new_product_dialog_show_on_next_start_for_year_" + newestProduct.year, false))
                                        {
                                            startTour(false, true);
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putLong("new_product_dialog_last_opened_for_year_" + newestProduct.year, now.getTime());
                                            editor.putBoolean("new_product_dialog_show_on_next_start_for_year_" + newestProduct.year, false);
                                            editor.apply();
                                        }
                                        else
                                        {
                                            // The default is now, so a year whose tour was never
                                            // opened gives diff 0. That skips the 30-day branch
                                            // and falls through to the first-sight branch below.
                                            long lastOpened = pref.getLong("new_product_dialog_last_opened_for_year_" + newestProduct.year, now.getTime());
                                            long diff = now.getTime() - lastOpened;
                                            // 30 days is 24*60*60*1000*30 = 2,592,000,000 ms,
                                            // which is more than an int can hold, so the product
                                            // is computed in long. For example, opened 31 days ago
                                            // gives 2,678,400,000 ms, which is at least the limit,
                                            // so the tour is shown with the never-again option.
                                            if(diff >= (long)24*60*60*1000l*30)   // 30 Tage
                                            {
                                                startTour(false, true, true);
                                            }
                                            else if(pref.getInt("new_product_dialog_newest_year", 0) != newestProduct.year)
                                            {
                                                SharedPreferences.Editor editor = pref.edit();
                                                editor.putInt("new_product_dialog_newest_year", newestProduct.year);
                                                editor.putBoolean("new_product_dialog_show_on_next_start_for_year_" + newestProduct.year, true);
                                                editor.putBoolean("new_product_dialog_show_never_for_year_" + newestProduct.year, false);
                                                editor.apply();
                                                startTour(false, true);
                                            }
                                        }
                                    }
                                }
                                // Runs whether or not a tour was started. It downloads every
                                // updatable product silently, without a progress dialog.
                                startUpdatingFreeProducts(updatableProducts, false, true);
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    /**
     * Blocking download that writes about.html into the app's files directory. It is called from
     * the worker thread in startUpdatingFreeProducts. It returns at once without a network, and
     * any error is only printed.
     */
    public void downloadAboutHtml()
    {
        if(!isNetworkAvailable())
            return;
        try
        {
            URL url = new URL(API.serverUrl() + "/html/android_help_about.html");
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            File file = new File(_instance.getFilesDir(), "about.html");
            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream inputStream = urlConnection.getInputStream();
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // read returns -1 at end of stream. The > 0 test also stops the loop on a zero-length
            // read.
            while ((bufferLength = inputStream.read(buffer)) > 0)
            {
                fileOutput.write(buffer, 0, bufferLength);
            }
            fileOutput.close();
            inputStream.close();
            urlConnection.disconnect();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * First-start download on a worker thread. Products already installed for their year are
     * dropped, and the rest are fetched in loading-screen mode. Errors only print. After
     * insertion, restorePurchases calls initView only if the loading fragment is visible, so while
     * the tour is showing only mLoadedInitialData is set.
     */
    public void loadFreeProductsIfAvailable()
    {
        final Manager manager = _manager;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<Product> restorableProducts = null;
                try
                {
                    restorableProducts = manager.checkForUpdatableProducts();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                // A failed check leaves the list null, so the method returns without downloading
                // anything.
                if(restorableProducts == null || restorableProducts.size() == 0)
                    return;
                final ArrayList<Product> products = new ArrayList<>();
                products.addAll(restorableProducts);
                // Determine if update of latest product was available
                restorableProducts.clear();
                Product newestProduct = null;
                for(Product p : products)
                {
                    if(!manager.productIsInstalledForYear(p.year))
                        restorableProducts.add(p);
                    if(newestProduct == null || p.year > newestProduct.year)
                        newestProduct = p;
                }
                startUpdatingFreeProducts(restorableProducts, true);
            }
        });
        thread.start();
    }

    public void showCalenderEntryForDate(Date date)
    {
        _selectedItem = R.id.nav_main;
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setCheckedItem(_selectedItem);
        Bundle bundle = new Bundle();
        bundle.putLong("date", date.getTime());
        displaySelectedScreen(_selectedItem, bundle);
    }

    /**
     * Fetches the product list on a worker thread and starts the purchase of the highest-year
     * product. The product is chosen from all listed products, including installed ones. On
     * failure the user sees a connection hint, the list stays null, and the method returns.
     */
    public void loadPlusVersionIfAvailable()
    {
        final Manager manager = _manager;
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<Product> restorableProducts = null;
                try
                {
                    restorableProducts = manager.checkForUpdatableProducts();
                } catch (Exception e)
                {
                    MainActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            showMessageDialog("Beim Laden der Plus-Version ist ein Problem aufgetreten. Bitte prüfen sie Ihre Internetverbindung und stellen Sie sicher, dass die Datums- und Zeiteinstellungen Ihres Geräts korrekt sind.");
                        }
                    });
                    e.printStackTrace();
                }
                if(restorableProducts == null || restorableProducts.size() == 0)
                    return;
                final ArrayList<Product> products = new ArrayList<>();
                products.addAll(restorableProducts);
                // Determine if update of latest product was available
                restorableProducts.clear();
                Product newestProduct = null;
                for(Product p : products)
                {
                    if(!manager.productIsInstalledForYear(p.year))
                        restorableProducts.add(p);
                    if(newestProduct == null || p.year > newestProduct.year)
                        newestProduct = p;
                }
                // Stored for the Plus dialog title before the purchase starts.
                _newestProduct = newestProduct;
                // Runs on the worker thread. If the prerequisites fail, the message dialog is
                // shown through runOnUiThread inside showMessageDialog.
                startPurchasingProduct(newestProduct);
            }
        });
        thread.start();
    }

    /**
     * Offers four choices by list index. 0, labelled with the newest product's year, purchases it.
     * 1 downloads the free updates. 2 restores purchases. 3 does nothing.
     */
    private void showUpdateOptionsForProductsWithNewestProduct(final ArrayList<Product> updatableProducts, final Product newestProduct)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_instance);
        CharSequence items[] = new CharSequence[] {String.valueOf(newestProduct.year),"Kostenlos laden", "Käufe herstellen", "Abbrechen"};
        builder.setTitle("Neues Produkt");
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case 0: // Einjahresversion
                        startPurchasingProduct(newestProduct);
                        break;
                    case 1: // Alle Updates
                        startUpdatingFreeProducts(updatableProducts, false);
                        break;
                    case 2: // Käufe wideherstellen
                        startRestoringProducts();
                        break;
                    case 3: // Abbrechen
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Needs a network and a successful iabResult. The outcome is reported back through update as a
     * PurchaseEvent.
     */
    public void startPurchasingProduct(final Product product)
    {
        if(!checkPurchasePrerequisits(true))
            return;
        _manager.purchaseProduct(product);
    }

    public void dismissProgressDialog()
    {
        if(_progressDialog != null)
        {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    /**
     * Only one progress dialog is kept, so any earlier one is dismissed first. The true argument
     * makes it indeterminate.
     */
    public void showProgressDialog(final String title, final String msg)
    {
        dismissProgressDialog();
        _progressDialog = android.app.ProgressDialog.show(this, title, msg, true);
    }

    public void startUpdatingFreeProducts(final ArrayList<Product> products, final boolean withLoadingScreen)
    {
        startUpdatingFreeProducts(products, withLoadingScreen, false);
    }

    /**
     * An empty list returns at once. Only the network is checked, not iabResult. A progress dialog
     * appears only when neither the loading screen nor silent mode is used. Product ids map to
     * null tokens for restorePurchases; duplicate ids collapse into one map entry.
     */
    public void startUpdatingFreeProducts(final ArrayList<Product> products, final boolean withLoadingScreen, final boolean silent)
    {
        if(products.size() == 0)
            return;
        if(!checkPurchasePrerequisits(false, silent))
            return;
        if(!withLoadingScreen && !silent)
            showProgressDialog("Losungen", "Losungsdaten werden heruntergeladen");
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                downloadAboutHtml();
                HashMap<String, String> productIds = new HashMap<>();
                for(Product p: products)
                    productIds.put(p.productId, null);
                restorePurchases(productIds, "Download erfolgreich", withLoadingScreen, silent);
            }
        });
        thread.start();
    }

    private void restorePurchases(HashMap<String, String> purchases, String message, boolean withLoadingScreen)
    {
        restorePurchases(purchases, message, withLoadingScreen, false);
    }

    /**
     * Runs on the caller's worker thread, because the Manager call blocks. There are three
     * outcomes. In dialog mode, a success or failure message is shown. In loading mode, the flag
     * is set and the loading screen is left. In silent mode, the flag is set and the listener is
     * notified.
     */
    private void restorePurchases(HashMap<String, String> purchases, final String message, boolean withLoadingScreen, final boolean silent)
    {
        final boolean success = _manager.loadAndInsertProductsDataForPurchases(purchases);
        // Dialog mode, used when the caller neither shows the loading screen nor runs silently.
        // Only this mode reports failure; the listener fires only on success.
        if(!withLoadingScreen && !silent)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dismissProgressDialog();
                    if(success)
                    {
                        showMessageDialog(message);
                        if(mListener != null) // listener may not be set
                            mListener.onUpdatedData();
                    }
                    else
                    {
                        showMessageDialog("Fehler beim Laden der Plus-Version");
                    }
                }
            });
        }
        else
        {
            if(!silent)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mLoadedInitialData = true;
                        // initView runs only if the loading fragment is still on screen. If the
                        // tour or another screen is showing, only the flag is set.
                        LoadingFragment f = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loading");
                        if (f != null && f.isVisible())
                        {
                            dismissProgressDialog();
                            f.hideLayout();
                            initView(null);
                        }
                    }
                });
            }
            else
            {
                // Runs directly on the worker thread, not on the UI thread. The flag is set and
                // the listener is notified even when success is false.
                mLoadedInitialData = true;
                if (mListener != null)
                    mListener.onUpdatedData();
            }
        }
    }

    /**
     * Same restore flow as startRestoringProducts, only with a different success message.
     */
    public void startUpdatingProducts()
    {
        startRestoringProductsWithSuccessMessage("Download erfolgreich");
    }

    public void startRestoringProducts()
    {
        startRestoringProductsWithSuccessMessage("Einkauf wiederhergestellt");
    }

    /**
     * Shows the loading screen, then loads all stored purchases on a worker thread. A non-empty
     * map is restored in loading mode, and restorePurchases leaves the screen through initView. An
     * empty map or an exception leaves the screen here with a message, but only while the loading
     * fragment is visible.
     */
    private void startRestoringProductsWithSuccessMessage(final String message)
    {
        if(!checkPurchasePrerequisits(true))
            return;
        final Manager manager = _manager;
        showLoadingScreen();
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    HashMap<String, String> oldPurchases = manager.loadAllPurchases();
                    if (oldPurchases != null)
                    {
                        if(oldPurchases.size() > 0)
                            restorePurchases(oldPurchases, message, true);
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    LoadingFragment f = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loading");
                                    if (f != null && f.isVisible())
                                    {
                                        dismissProgressDialog();
                                        f.hideLayout();
                                        initView(null);
                                        showMessageDialog("Keine Einkäufe vorhanden");
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e("MAIN_ACTIVITY", "exception from startRestoringProductsWithSuccessMessage");
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LoadingFragment f = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loading");
                            if (f != null && f.isVisible())
                            {
                                dismissProgressDialog();
                                f.hideLayout();
                                initView(null);
                                showMessageDialog("Beim Wiederherstellen der Plus-Version ist ein Problem aufgetreten. Bitte prüfen sie Ihre Internetverbindung und stellen Sie sicher, dass die Datums- und Zeiteinstellungen Ihres Geräts korrekt sind.");
                            }
                        }
                    });
                }
            }
        });
        thread.start();
    }

    private boolean checkPurchasePrerequisits(boolean checkIab)
    {
        return checkPurchasePrerequisits(checkIab, false);
    }

    /**
     * Requires a connected network and, when checkIab is true, also a successful iabResult. silent
     * suppresses the dialogs. A null result fails without a dialog, since there is no message to
     * show.
     */
    private boolean checkPurchasePrerequisits(boolean checkIab, boolean silent)
    {
        if(!isNetworkAvailable())
        {
            if(!silent)
                showMessageDialog("Keine Internetverbindung");
            return false;
        }
        if(checkIab)
        {
            IabResult result = _manager.iabResult();
            if (result == null || !result.isSuccess()) {
                if(!silent && result != null)
                    showMessageDialog(result.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * The builder is made on the caller's thread with _instance, but the dialog is created and
     * shown on the UI thread. This lets worker threads call it. The OK button only closes the
     * dialog.
     */
    public void showMessageDialog(final String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_instance);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Observer callback from the Manager. It handles only purchase events; any other notification
     * is ignored apart from the first log line.
     */
    @Override
    public void update(Observable observable, Object data)
    {
        Log.i("UPDATE", "update method called");
        if (data instanceof Manager.PurchaseEvent)
        {
            Log.i("UPDATE", "there is a purchase event");
            final Manager.PurchaseEvent ev = (Manager.PurchaseEvent)data;
            if(ev.type() == Manager.ManagerEventType.PurchasingSucceeded) {
                Log.i("UPDATE", "purchase succeeded");
                // Shows the loading screen, then inserts data for the bought SKU with its token on
                // a worker thread. restorePurchases in loading mode leaves the screen through
                // initView. Without purchase info only an error is logged.
                showLoadingScreen();
                Thread thread = new Thread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                HashMap<String, String> purchases = new HashMap();
                                Purchase purchase = ev.getPurchase();
                                if(purchase != null) {
                                    purchases.put(purchase.getSku(), purchase.getToken());
                                    restorePurchases(purchases, "Ihre neuen Losungen sind jetzt auf diesem Gerät verfügbar.", true);
                                }
                                else
                                {
                                    Log.e(getClass().getSimpleName(), "Received no purchase info");
                                }
                            }
                        }
                );
                thread.start();
            }
            else if(ev.type() == Manager.ManagerEventType.PurchasingFailed) {
                Log.i("UPDATE", "purchase failed");
                // response 1: purchase cancelled by the user
                if(ev.getResult().getResponse() != 1)
                    showMessageDialog(String.format("Bei der Kauftransaktion ist ein Fehler aufgetreten mit der Meldung \"%s\"", ev.getResult().getMessage()));
                Log.i("UPDATE", "purchase failed response: " + ev.getResult().getResponse());
            }
            else
            {
                Log.i("UPDATE", "no glue what happened here");
            }
        }
    }

    /**
     * Every result is passed to the Manager's iabHelper first. Its boolean return decides whether
     * super.onActivityResult also runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getClass().getSimpleName(), "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (Manager.getInstance().iabHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(getClass().getSimpleName(), "onActivityResult handled by IABUtil.");
        }
    }
}
