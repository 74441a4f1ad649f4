/*
 * Shows one calendar day from Manager's entries, picked by the absolute index pos, as a list of
 * cards with the day's note last. onCreate loads the entry (with pos from the saved state when
 * there is one), so onCreateView can rely on it to set up the note button. For a year with a
 * purchased watchword product the button opens a dialog; otherwise it is disabled with the Plus
 * text. showEntry rebuilds the whole list and the button's label. The dialog calls it again after
 * each save or delete.
 */
package weldelia.marungbaehr.de.weldelia;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import weldelia.marungbaehr.de.weldelia.adapters.ClaimAdapter;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntry;
import weldelia.marungbaehr.de.weldelia.models.CalendarEntryViewModel;
import weldelia.marungbaehr.de.weldelia.models.Comment;
import weldelia.marungbaehr.de.weldelia.models.Manager;
import weldelia.marungbaehr.de.weldelia.models.Product;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One page of the main screen: the cards of the calendar entry at absolute index pos, and that
 * day's note. Notes are a Plus function, so they can be written on days of purchased years only.
 */
public class CalendarEntryFragment extends Fragment {
    /**
     * Absolute index into the calendar entries, from the constructor or from the saved state under
     * the key "pos".
     */
    private int pos;
    /**
     * Stays null when Manager has no entry at pos; the view then has no adapter and no note
     * button.
     */
    private CalendarEntry calendarEntry;
    private RecyclerView recyclerView;
    private Button commentButton;

    /**
     * Used when the system recreates the fragment; pos is 0 here until onCreate reads the saved
     * state.
     */
    public CalendarEntryFragment() {
    }

    /**
     * When the system recreates the fragment it uses the no-arg constructor, so pos is also kept
     * in the saved state and read back in onCreate.
     */
    @SuppressLint("ValidFragment")
    public CalendarEntryFragment(int pos) {
        this.pos = pos;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A freshly constructed fragment has no saved state and keeps the pos given to its
        // constructor.
        if (savedInstanceState != null) {
            this.pos = savedInstanceState.getInt("pos");
        }
        // Loaded here, before onCreateView, which needs it to choose the button's state.
        calendarEntry = Manager.getInstance().loadCalendarEntryAtAbsoluteIndexPosition(pos);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putInt("pos", pos);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_calendar_entry, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        commentButton = rootView.findViewById(R.id.btnComment);

        // No entry: the button is hidden and the list stays empty.
        if (calendarEntry == null) {
            commentButton.setVisibility(View.GONE);
            return rootView;
        }
        // Only in a purchased year does the button get a listener; otherwise it is disabled, and
        // showEntry leaves its Plus text alone.
        if (isYearPurchased()) {
            commentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCommentDialog();
                }
            });
        } else {
            commentButton.setText("Notizen gibt es in der Plus-Version");
            commentButton.setEnabled(false);
        }
        // Runs after the button's enabled state is set, because showEntry reads isEnabled to
        // choose the label.
        showEntry();
        return rootView;
    }

    /**
     * The day's cards, then its note as a card marked as comment.
     */
    private void showEntry() {
        Manager manager = Manager.getInstance();
        // The note is added to this list, so it always comes after the day's cards.
        List<CalendarEntryViewModel> viewModels = manager.getCalendarEntryViewModelsByCalendarEntry(calendarEntry);
        Comment comment = manager.getCommentByDate(calendarEntry.getDate());
        if (comment != null) {
            // Only a stored note for the date adds this extra card.
            CalendarEntryViewModel viewModel = new CalendarEntryViewModel(comment.getText(), null, "Notiz", true);
            viewModel.setIsComment(true);
            viewModels.add(viewModel);
        }
        // A disabled button keeps its Plus-version text; an enabled one switches between edit and
        // write.
        if (commentButton.isEnabled()) {
            commentButton.setText(comment != null ? "Notiz bearbeiten" : "Notiz schreiben");
        }
        // A new adapter on each call, so calling again after a dialog shows the current note.
        recyclerView.setAdapter(new ClaimAdapter(viewModels, getContext()));
    }

    /**
     * Reads the year of the entry's date and looks for a watchword product row with that year that
     * is marked purchased. An entry dated in 2025 asks for year 2025. A database error counts as
     * not purchased.
     */
    private boolean isYearPurchased() {
        Calendar calendar = Manager.getInstance().createCalendar();
        // The zone is set before setTime and get, so the year is read in the model's zone; near
        // New Year the device zone could give another year.
        calendar.setTimeZone(Manager.getInstance().modelTimeZone());
        calendar.setTime(calendarEntry.getDate());
        Map<String, Object> values = new HashMap<>();
        values.put(Product.COLUMN_YEAR, calendar.get(Calendar.YEAR));
        values.put(Product.COLUMN_TYPE, Product.PRODUCT_TYPE_WATCHWORD);
        values.put(Product.COLUMN_PURCHASED, true);
        try {
            // Any matching row is enough.
            return !Manager.getInstance().dbModel().products().queryForFieldValuesArgs(values).isEmpty();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Saving an emptied note deletes it.
     */
    private void showCommentDialog() {
        // Read again on each opening, so the field starts with the stored text.
        final Manager manager = Manager.getInstance();
        final Comment comment = manager.getCommentByDate(calendarEntry.getDate());
        final EditText editText = new EditText(getContext());
        if (comment != null) {
            editText.setText(comment.getText());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setTitle("Notiz")
                .setView(editText)
                .setPositiveButton("Speichern", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so text of only spaces counts as empty.
                        String text = editText.getText().toString().trim();
                        // The new Comment carries the entry's date, which is the key of the notes
                        // table.
                        if (!text.isEmpty()) {
                            manager.saveComment(new Comment(calendarEntry.getDate(), text));
                        } else if (comment != null) {
                            manager.deleteComment(comment);
                        }
                        // Refreshes the cards and the button label after the change.
                        showEntry();
                    }
                })
                .setNegativeButton("Abbrechen", null);
        // Delete is offered only when a note exists.
        if (comment != null) {
            builder.setNeutralButton("Löschen", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    manager.deleteComment(comment);
                    showEntry();
                }
            });
        }
        builder.show();
    }
}
