/*
 * Shows one calendar event in a bottom sheet, with its title, time, calendar badge, description
 * and location, plus any participant and organizer tags stored in the description text. The
 * description also serves as a tag store: #deltakere:, #arrangor: and #varsel: markers are read
 * out into their own views and then stripped before the rest is shown as HTML with links. Users
 * who can write to the event's calendar, and admins, also get delete and edit buttons. Delete asks
 * for confirmation, sends a request, and on success calls the change listener so the host can
 * reload, so setOnEventChangeListener must be called before the sheet is shown.
 */
package com.branetor.kbsintranett;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CalendarDetailsBottomSheet extends BottomSheetDialogFragment {

    private CalendarEvent event;
    private OnEventChangeListener changeListener;

    private static final String PRIVATE_EVENT_COLOR = "#673AB7";

    public interface OnEventChangeListener {
        void onEventChanged();
    }

    /**
     * The event is held only in a field set by this constructor.
     */
    public CalendarDetailsBottomSheet(CalendarEvent event) {
        this.event = event;
    }

    /**
     * Used by the framework when it recreates the sheet, for example after a rotation. The event
     * and the change listener are not kept across that, so such a sheet closes itself.
     */
    public CalendarDetailsBottomSheet() {
    }

    public void setOnEventChangeListener(OnEventChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A sheet recreated through the no-argument constructor has no event, so it closes itself
        // and inflates nothing.
        if (event == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.bottom_sheet_calendar_details, container, false);

        TextView title = view.findViewById(R.id.sheet_title);
        TextView time = view.findViewById(R.id.sheet_time);
        TextView desc = view.findViewById(R.id.sheet_desc);
        TextView location = view.findViewById(R.id.sheet_location);
        TextView calendarName = view.findViewById(R.id.sheet_calendar_name);
        TextView participantsTxt = view.findViewById(R.id.sheet_participants);
        TextView organizerTxt = view.findViewById(R.id.sheet_organizer);

        LinearLayout adminButtons = view.findViewById(R.id.layout_admin_buttons);
        Button btnDelete = view.findViewById(R.id.btn_delete);
        Button btnEdit = view.findViewById(R.id.btn_edit);

        title.setText(event.getTitle());
        // Combines the event's display time with its day and month in the form "time (day.
        // month)".
        time.setText(event.getTime() + " (" + event.getDay() + ". " + event.getMonth() + ")");

        // --- LOGIKK FOR BADGE OG FARGE ---
        if (event.getDescription() != null && event.getDescription().contains("#deltakere:")) {
            // Privat - tving lilla
            calendarName.setText(event.getCalendarName().toUpperCase() + " (BEGRENSET INNSYN)");

            // The tint is wrapped so that a colour which cannot be parsed leaves the badge's
            // default background instead of crashing the sheet.
            try {
                calendarName.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(PRIVATE_EVENT_COLOR)));
            } catch (Exception ignored) {}

            // Participants are looked for only when the private marker is present; for public
            // events the participant view is hidden below.
            showParticipants(event.getDescription(), participantsTxt);

        } else {
            // Offentlig - Bruk dynamisk farge
            calendarName.setText(event.getCalendarName().toUpperCase());

            // A calendar colour that Color.parseColor rejects is ignored the same way.
            try {
                calendarName.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.parseColor(event.getCalendarColor())));
            } catch (Exception ignored) {}

            participantsTxt.setVisibility(View.GONE);
        }

        // The organizer line is shown for private and public events alike whenever an #arrangor:
        // tag is present.
        showOrganizer(event.getDescription(), organizerTxt);

        // Beskrivelse og Lokasjon
        String cleanDesc = "";
        // getDescription never returns null, so this check is enough. Each tag is removed together
        // with its value: #varsel: with its comma-separated digits, #deltakere: up to the next
        // whitespace, and #arrangor: to the end of its line, since . does not match a line break.
        // For example, "Møte #varsel:15,60 #deltakere:a,b" becomes "Møte".
        if (!event.getDescription().isEmpty()) {
            cleanDesc = event.getDescription()
                    .replaceAll("#varsel:[\\d,]+", "")
                    .replaceAll("#deltakere:[^\\s]+", "")
                    .replaceAll("#arrangor:.+", "")
                    .trim();
        }

        if (!cleanDesc.isEmpty()) {
            // The remaining text is read as HTML, Linkify then adds links for web addresses, email
            // addresses and phone numbers, and LinkMovementMethod makes those links respond to
            // taps.
            desc.setText(Html.fromHtml(cleanDesc, Html.FROM_HTML_MODE_COMPACT));
            Linkify.addLinks(desc, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            desc.setMovementMethod(LinkMovementMethod.getInstance());
            desc.setVisibility(View.VISIBLE);
        } else {
            desc.setVisibility(View.GONE);
        }

        if (!event.getLocation().isEmpty()) {
            location.setText(event.getLocation());
            location.setVisibility(View.VISIBLE);
            location.setOnClickListener(v -> {
                // A geo: URI with 0,0 and a q= query asks a map app to search for the location
                // text. The text is URI-encoded so that spaces and commas survive.
                Uri mapUri = Uri.parse("geo:0,0?q=" + Uri.encode(event.getLocation()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // The Google Maps package is tried first. If starting it fails, the package
                // restriction is dropped so any map app may handle the intent, and a toast is
                // shown when that also fails.
                try { startActivity(mapIntent); }
                catch (Exception e) { mapIntent.setPackage(null); try { startActivity(mapIntent); } catch(Exception ex) { Toast.makeText(getContext(), "Fant ingen kart-app", Toast.LENGTH_SHORT).show(); } }
            });
        } else {
            location.setVisibility(View.GONE);
        }

        // Users below editor level never reach this block, so for them the buttons keep whatever
        // visibility the layout gives them.
        if (UserManager.getInstance().isEditorOrAbove()) {

            // Write access is matched on the calendar name, so the event's name must equal an
            // entry in the user's writeable list exactly.
            boolean hasPermissionForThisCalendar = UserManager.getInstance().getWriteableCalendars().contains(event.getCalendarName());

            if (hasPermissionForThisCalendar || UserManager.getInstance().isAdmin()) {
                adminButtons.setVisibility(View.VISIBLE);

                // SLETT
                btnDelete.setOnClickListener(v -> confirmDelete());

                // REDIGER
                btnEdit.setOnClickListener(v -> {
                    Bundle bundle = new Bundle();
                    // The whole event is passed as a Serializable under "edit_event" to the
                    // create-event destination, and the sheet closes after navigating.
                    bundle.putSerializable("edit_event", event);

                    NavHostFragment.findNavController(this).navigate(R.id.navigation_create_event, bundle);
                    dismiss();
                });
            } else {
                adminButtons.setVisibility(View.GONE);
            }
        }

        return view;
    }

    private void showParticipants(String description, TextView view) {
        if (description == null) return;
        // The capture takes everything after the tag up to the first whitespace, so names are
        // split on commas only. For example, "#deltakere:a,b" shows a header followed by the
        // bullet lines "a" and "b". When there is no match, the view is left untouched.
        Pattern pattern = Pattern.compile("#deltakere:([^\\s]+)");
        Matcher matcher = pattern.matcher(description);
        if (matcher.find()) {
            StringBuilder sb = new StringBuilder();
            sb.append("<b>Synlig for:</b><br/>");
            String[] nameList = matcher.group(1).split(",");
            for (String name : nameList) {
                sb.append("\u2022 ").append(name.trim()).append("<br/>");
            }
            view.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT));
            view.setVisibility(View.VISIBLE);
        }
    }

    private void showOrganizer(String description, TextView view) {
        if (description == null) return;
        // The capture runs to the end of the line, so the organizer is everything after the tag on
        // that line, trimmed.
        Pattern pattern = Pattern.compile("#arrangor:(.+)");
        Matcher matcher = pattern.matcher(description);
        if (matcher.find()) {
            String organizer = matcher.group(1).trim();
            view.setText("Invitert av: " + organizer);
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void confirmDelete() {
        // Deletion starts only from the dialog's positive button; cancelling closes the dialog and
        // leaves the event unchanged.
        new AlertDialog.Builder(getContext())
                .setTitle("Slett hendelse")
                .setMessage("Er du sikker p\u00e5 at du vil slette '" + event.getTitle() + "'?")
                .setPositiveButton("Slett", (d, w) -> deleteEvent())
                .setNegativeButton("Avbryt", null)
                .show();
    }

    private void deleteEvent() {
        // The reply may come after the sheet is closed, so the messages use the application.
        Context context = requireContext().getApplicationContext();
        // Only the calendar name and the event id, which is set just after, carry values; the
        // other request fields are blank, empty or false.
        CreateEventRequest request = new CreateEventRequest(
                "", "", "", "", "",
                event.getCalendarName(),
                new ArrayList<>(),
                false,
                ""
        );
        request.id = event.getId();

        RetrofitClient.getApiService().deleteCalendarEvent(request).enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                // On success the toast is shown and the change listener is notified even if the
                // sheet has already been removed; only the dismiss is skipped in that case.
                if (response.isSuccessful()) {
                    Toast.makeText(context, "Slettet!", Toast.LENGTH_SHORT).show();

                    if (changeListener != null) {
                        changeListener.onEventChanged();
                    }

                    if (isAdded()) dismiss();
                } else {
                    Toast.makeText(context, "Kunne ikke slette", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // Only transport failures reach onFailure; an HTTP error status is handled by the
                // else branch in onResponse instead.
                Toast.makeText(context, "Nettverksfeil", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
