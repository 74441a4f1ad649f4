/*
 * Shows one calendar entry per page in a ViewPager, where page positions are absolute day indexes
 * supplied by Manager. The fragment keeps currentDate and currentPosition as a pair: each page
 * selection shifts the date by the difference in positions, and the activity title shows that
 * date. The date picker is limited to the years Manager reports as available, and a picked date is
 * mapped back to a page position through Manager. The share action sends the text of the entry on
 * the visible page. An update listener registered with the activity refreshes the adapter on the
 * UI thread.
 */
package weldelia.marungbaehr.de.weldelia;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.date.DateRangeLimiter;

import weldelia.marungbaehr.de.weldelia.adapters.CalendarEntryPagerAdapter;
import weldelia.marungbaehr.de.weldelia.models.Manager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Implements ViewPager in MainActivity.
 */
public class MainFragment extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Pager read from layout file.
     */
    private ViewPager _pager;

    /**
     * Currently selected date.
     */
    private Date currentDate;
    /**
     * PagerAdapter.
     */
    private PagerAdapter mPagerAdapter;
    /**
     * Currently selected position.
     */
    private int currentPosition;
    /**
     * Date handed from Extra to be shown.
     */
    private Date dateToShow = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // make sure content frame is visible
        final MainActivity activity = ((MainActivity)getActivity());
        // getActivity() can return null when the fragment is not attached; then neither the update
        // listener nor the content frame is touched.
        if(activity != null){
            activity.setOnUpdateListener(new MainActivity.OnUpdateListener() {
                @Override
                public void onUpdatedData() {
                    // Called from a worker thread in silent mode; the pager may only be told on
                    // the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // mPagerAdapter is only assigned in onCreateView, so an update
                            // arriving before the view exists throws inside this try block and is
                            // only logged.
                            try {
                                mPagerAdapter.notifyDataSetChanged();
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
            activity.showContentFrame();
        }
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        Bundle bundle = getArguments();
        if(bundle != null){
            // The date argument is read as milliseconds since the epoch and is used in
            // onCreateView in place of today's date.
            dateToShow = new Date(bundle.getLong("date"));
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        final Calendar calendar = Calendar.getInstance();
        // currentDate is set in onCreateView and kept current by the page listener, so the picker
        // opens on the day that is on screen.
        calendar.setTime(this.currentDate);
        if( id == R.id.action_date){
            // Calendar.MONTH is zero-based and is passed unchanged; onDateSet hands back the same
            // zero-based month.
            DatePickerDialog picker = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

            final ArrayList<Integer> availableYears = Manager.getInstance().loadAllAvailableYears();
            // When no years are available the picker is never shown, but the menu event still
            // counts as handled.
            if(availableYears != null && availableYears.size() > 0){
                picker.setFirstDayOfWeek(Calendar.SUNDAY);
                picker.setScrollOrientation(DatePickerDialog.ScrollOrientation.HORIZONTAL);
                picker.getView();
                picker.dismissOnPause(true);
                picker.setDateRangeLimiter(new DateRangeLimiter() {
                    @Override
                    public int getMinYear() {
                        // The minimum and maximum of the available years bound the picker's
                        // navigation.
                        return Collections.min(availableYears);
                    }

                    @Override
                    public int getMaxYear() {
                        return Collections.max(availableYears);
                    }

                    @NonNull
                    @Override
                    public Calendar getStartDate() {
                        Calendar start = Calendar.getInstance();
                        // The range runs from January 1 of the smallest year to December 31 of the
                        // largest.
                        start.set(getMinYear(), Calendar.JANUARY, 1);
                        return start;
                    }

                    @NonNull
                    @Override
                    public Calendar getEndDate() {
                        Calendar end = Calendar.getInstance();
                        end.set(getMaxYear(), Calendar.DECEMBER, 31);
                        return end;
                    }

                    @NonNull
                    @Override
                    public Calendar setToNearestDate(@NonNull Calendar calendar) {
                        // The calendar is returned unchanged, so a date is never moved to a nearby
                        // allowed day.
                        return calendar;
                    }

                    @Override
                    public boolean isOutOfRange(int year, int month, int day) {
                        // A day is out of range only when its whole year is missing, so every day
                        // of an available year can be picked and gap years between them are
                        // blocked.
                        return ! availableYears.contains(year);
                    }

                    // Required by the limiter's Parcelable interface; nothing is written, so the
                    // limiter's state is not saved into a parcel.
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });
                picker.show(getFragmentManager(), "Datepicker");
            }
            return true;
        }

        if(id == R.id.action_share){
            // share currently viewed entry / selected Date
            int position = this._pager.getCurrentItem();
            try{
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                String text = Manager.getInstance().loadCalendarEntryAtAbsoluteIndexPosition(position).toText(getContext());

                // The subject reuses the activity title, which holds the formatted date of the
                // visible page.
                sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("Losung vom %s", getActivity().getTitle()));
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, "Losung teilen"));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // The share branch does not return true, so it falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // read background image index from shared preferences
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // With no stored choice, background image index 0 is used.
        int index = sharedPreferences.getInt("pref_background_image_index", 0);
        ImageView img = view.findViewById(R.id.backgroundImage);

        img.setImageResource(Manager.getInstance().getBackgroundImageByIndex(index).img);

        _pager = view.findViewById(R.id.pager);

        mPagerAdapter = new CalendarEntryPagerAdapter(getChildFragmentManager());
        _pager.setAdapter(mPagerAdapter);

        // A date passed in the arguments takes precedence over today's date.
        if(this.dateToShow != null){
            this.currentDate = this.dateToShow;
        }else{
            this.currentDate = new Date();
        }
        // Manager converts the date into its page index, for example the index of today's entry,
        // and the long result is narrowed to the int the pager needs.
        this.currentPosition = (int)Manager.getInstance().readAbsoluteIndexPositionOfCalendarEntryDate(this.currentDate);
        MainActivity.getInstance().setTitle(DateFormat.format("EEEE, d.M.yyyy", this.currentDate));
        // The jump happens before the listener below is added, so it cannot shift currentDate a
        // second time.
        _pager.setCurrentItem(this.currentPosition );

        _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Do nothing
            }

            @Override
            public void onPageSelected(int position) {

                // Example: at position 10 showing a Monday, a swipe to position 12 adds 2 days and
                // gives Wednesday.
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTime(MainFragment.this.currentDate);

                // The date moves by one day per page between the last position and this one.
                currentCalendar.add(Calendar.DATE, position - MainFragment.this.currentPosition);

                MainFragment.this.currentDate = currentCalendar.getTime();
                MainActivity.getInstance().setTitle(DateFormat.format("EEEE, d.M.yyyy", MainFragment.this.currentDate));
                // Stored so the next selection can tell how far it moved.
                MainFragment.this.currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state){
                //Called when the scroll state changes:
                //SCROLL_STATE_IDLE, SCROLL_STATE_DRAGGING, SCROLL_STATE_SETTLING
            }
        });


        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * The calendar starts from the current time, so only year, month and day are replaced and the
     * time of day stays as it is now.
     */
    @Override
    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, monthOfYear);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        this.currentDate = c.getTime();
        // currentPosition is updated before the jump, so if onPageSelected fires it sees an offset
        // of 0 and only refreshes the title.
        this.currentPosition = (int)Manager.getInstance().readAbsoluteIndexPositionOfCalendarEntryDate(this.currentDate);
        this._pager.setCurrentItem(this.currentPosition);
    }

}
