/*
 * Tests the forms screens by driving the app through Robolectric against a fresh local server for
 * each test. They cover the forms list, building a form's fields with conditional visibility, the
 * required-field check, submitting and the history list, a nested child entry with a file upload,
 * and the profile's update-info shortcut. The helpers find a field by walking form_container,
 * where each field is a wrapper with its label TextView first and its input second, and where the
 * last child is tapped as the submit button. After a submit, the tests read the stored entries
 * back from the server's Gravity Forms entries endpoint.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 10: the forms list, a form from its fields with conditional logic, submitting, history. */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    /**
     * Starts the server with its seeded data before each test and stops it after, so the entry
     * counts asserted below start from the same seeded state in every test.
     */
    @Rule
    public final Harness.Intranet intranet = new Harness.Intranet();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Launching grants the calendar and notification permissions, and signing in right after
        // gives the session cookie that serverJson later sends with its reads.
        activity = Harness.launch();
        Harness.signIn(activity, "per.ansatt@firma.example", "Per Olsen");
    }

    /**
     * Reads every child of forms_container as a TextView, in screen order. The list is empty until
     * the forms have loaded, which is why callers wait for it to be non-empty.
     */
    private List<String> formButtons() {
        LinearLayout list = activity.findViewById(R.id.forms_container);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i)).getText().toString());
        return titles;
    }

    /**
     * Picks the button by the title's index in formButtons. An unknown title gives index -1, so
     * getChildAt returns null and the click fails with a NullPointerException instead of an
     * assertion message.
     */
    private void openForm(String title) {
        Harness.navigate(activity, R.id.navigation_forms);
        Harness.waitFor(() -> !formButtons().isEmpty());
        LinearLayout list = activity.findViewById(R.id.forms_container);
        list.getChildAt(formButtons().indexOf(title)).performClick();
        // Waits until the form container holds more than one child, which is taken here as the
        // form's fields having been built.
        Harness.waitFor(() -> ((LinearLayout) activity.findViewById(R.id.form_container)).getChildCount() > 1);
    }

    /** The wrapper of the field whose label starts with the text. */
    private View field(String label) {
        // Matches on a label prefix, so a label with extra text after the given words still
        // matches, and the first match in layout order wins.
        LinearLayout form = activity.findViewById(R.id.form_container);
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof LinearLayout && ((LinearLayout) child).getChildAt(0) instanceof TextView
                    && ((TextView) ((LinearLayout) child).getChildAt(0)).getText().toString().startsWith(label)) return child;
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * The input is the wrapper's second child. Composite fields, such as the name field with
     * several boxes, are reached by index in the tests themselves.
     */
    private View input(String label) {
        return ((ViewGroup) field(label)).getChildAt(1);
    }

    /**
     * Clicks every radio button whose text equals the choice exactly. If none matches, nothing is
     * clicked and no error is raised.
     */
    private void pick(String label, String choice) {
        RadioGroup group = (RadioGroup) input(label);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(choice)) group.getChildAt(i).performClick();
        }
    }

    /**
     * Checks only the wrapper's own visibility, which is what the conditional logic toggles.
     */
    private boolean shown(String label) {
        return field(label).getVisibility() == View.VISIBLE;
    }

    /**
     * Runs the looper once after the tap. Tests that need the network round trip to finish wait on
     * the history list instead.
     */
    private void submit() {
        LinearLayout form = activity.findViewById(R.id.form_container);
        form.getChildAt(form.getChildCount() - 1).performClick();
        Harness.idle();
    }

    private JsonArray entries(int formId) throws Exception {
        // Sends a GET with the signed-in session cookie and returns the "entries" array of the
        // JSON reply.
        return Harness.serverJson("wp-json/gf/v2/entries?form_ids=" + formId).getAsJsonObject().getAsJsonArray("entries");
    }

    /** Chooses the file in the app's picker, as the system's file chooser would hand it back. */
    private void attach(View uploadButton, File file) {
        // The tap shows a dialog of sources. Clicking list position 1, the second item, is what
        // starts the GET_CONTENT picker that is asserted below.
        uploadButton.performClick();
        Harness.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Harness.idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Harness.idle();
    }

    @Test
    public void aFormIsFilledCheckedSubmittedAndFoundInHistory() throws Exception {
        Harness.navigate(activity, R.id.navigation_forms);
        Harness.waitFor(() -> !formButtons().isEmpty());
        // The four form titles must appear in exactly this order.
        assertEquals(List.of("Ansatteopplysninger", "Vernerunde", "Egenmelding", "Refusjon av utlegg"), formButtons());

        openForm("Vernerunde");
        assertFalse(shown("Lagerhall"));
        ((Spinner) input("Avdeling")).setSelection(3);
        // The spinner delivers its selection through its listener only after the looper runs, so
        // the test idles before it checks that Lagerhall appeared.
        Harness.idle();
        assertTrue(shown("Lagerhall"));
        assertFalse(shown("Beskriv avviket"));
        // Answering Ja reveals both the description field and the photo field.
        pick("Fant du avvik?", "Ja");
        assertTrue(shown("Beskriv avviket"));
        assertTrue(shown("Bilde av avviket"));

        submit();
        // A submit with nothing filled in is refused with the required-fields toast.
        assertEquals("Fyll ut påkrevde felt", ShadowToast.getTextOfLatestToast());
        ((EditText) input("Dato")).setText("18.12.2026");
        ((CheckBox) ((ViewGroup) field("Kontrollert")).getChildAt(2)).setChecked(true);
        // The date and the Kontrollert checkbox (wrapper child 2) are now filled, yet the submit
        // is still refused. The visible description field is still empty, and the count of zero
        // stored entries shows that nothing reached the server.
        submit();
        assertEquals("Fyll ut påkrevde felt", ShadowToast.getTextOfLatestToast());
        assertEquals(0, entries(2).size());

        ((EditText) input("Beskriv avviket")).setText("Løs kabel i gangen");
        submit();
        LinearLayout history = activity.findViewById(R.id.historyContainer);
        // Submitting is asynchronous, so the test waits for the history list to gain its single
        // row.
        Harness.waitFor(() -> history.getChildCount() == 1);
        assertEquals("Sendt!", ShadowToast.getTextOfLatestToast());
        // A successful send clears the form's inputs.
        assertEquals("", ((EditText) input("Beskriv avviket")).getText().toString());

        JsonObject entry = entries(2).get(0).getAsJsonObject();
        // Entry keys are field ids. Field 5 stores the choice value "ja" rather than the label
        // "Ja", and checkbox sub-input 4.2 stores "1".
        assertEquals("ja", entry.get("5").getAsString());
        assertEquals("1", entry.get("4.2").getAsString());
        history.getChildAt(0).performClick();
        Harness.idle();
        // Tapping the history row opens a dialog whose message lists the answers by field, without
        // raw sub-input ids such as 4.2.
        String details = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(details.contains("Felt 6: Løs kabel i gangen"));
        assertFalse(details.contains("4.2"));
    }

    @Test
    public void conditionalLogicShowsAndHidesAsTheUserAnswers() {
        // Only the reason and the Navn text change between the assertions below, so each
        // visibility change follows from them.
        openForm("Egenmelding");
        assertFalse(shown("Barnets fornavn"));
        assertTrue(shown("Forklaring"));
        assertFalse(shown("Legens navn"));

        // Choosing Barns sykdom shows the child's first-name field and hides the explanation
        // field.
        pick("Årsak", "Barns sykdom");
        assertTrue(shown("Barnets fornavn"));
        assertFalse(shown("Forklaring"));

        ((EditText) input("Navn")).setText("Per Legevakt");
        // Typing into Navn makes Legens navn appear.
        assertTrue(shown("Legens navn"));
        pick("Årsak", "Annet");
        assertFalse(shown("Barnets fornavn"));
        assertTrue(shown("Forklaring"));
        // Switching to Annet restores the start state, and Legens navn hides again even though
        // Navn keeps its text, so its showing does not rest on that text alone.
        assertFalse(shown("Legens navn"));
    }

    @Test
    public void aMultipartSubmissionCarriesTheFileAndTheNestedEntry() throws Exception {
        openForm("Refusjon av utlegg");
        // In the name wrapper, children 2 and 4 are the first-name and last-name inputs. The first
        // name comes back stored under sub-input 1.3.
        ViewGroup name = (ViewGroup) field("Navn");
        ((EditText) name.getChildAt(2)).setText("Per");
        ((EditText) name.getChildAt(4)).setText("Olsen");

        ((ViewGroup) field("Utlegg")).getChildAt(2).performClick();
        // The nested-entry dialog is built asynchronously. Waiting for its positive button to
        // carry the Legg til vedlegg text makes sure this is that dialog and not an earlier one.
        Harness.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.button1) != null
                && ((Button) ShadowDialog.getLatestDialog().findViewById(android.R.id.button1)).getText().toString().equals("Legg til vedlegg"));
        Dialog child = ShadowDialog.getLatestDialog();
        List<EditText> childInputs = new ArrayList<>();
        // Collects the dialog's text inputs depth-first in layout order, so index 0 is the
        // description and index 1 the amount.
        collect(child.getWindow().getDecorView(), childInputs);
        childInputs.get(0).setText("Parkering");
        childInputs.get(1).setText("Kr 1 250,50");
        ((AlertDialog) child).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(() -> !child.isShowing());
        // The amount Kr 1 250,50 is summed as 1250.50: the space between thousands is dropped and
        // the decimal comma becomes a point. The added row keeps the original text.
        assertEquals("Totalt: Kr 1250.50", ((TextView) input("Sum")).getText().toString());
        assertEquals("Parkering (Kr 1 250,50)", ((TextView) ((ViewGroup) ((ViewGroup) field("Utlegg")).getChildAt(1)).getChildAt(0)).getText().toString());

        File receipt = new File(activity.getCacheDir(), "kvittering.pdf");
        Files.write(receipt.toPath(), "%PDF kvittering".getBytes());
        // The upload input's first child is its button and its second child shows the chosen
        // file's name.
        attach(((ViewGroup) input("Samlet kvittering")).getChildAt(0), receipt);
        assertEquals("kvittering.pdf", ((TextView) ((ViewGroup) input("Samlet kvittering")).getChildAt(1)).getText().toString());

        submit();
        Harness.waitFor(() -> ((LinearLayout) activity.findViewById(R.id.historyContainer)).getChildCount() == 1);
        // The child entry is stored in form 18 and records that it belongs to nested field 24.
        JsonObject childEntry = entries(18).get(0).getAsJsonObject();
        assertEquals("24", childEntry.get("gpnf_entry_nested_form_field").getAsString());
        JsonObject entry = entries(16).get(0).getAsJsonObject();
        // The parent entry in form 16 holds the child entry's id under field 24, which links the
        // two.
        assertEquals(childEntry.get("id").getAsString(), entry.get("24").getAsString());
        assertEquals("Per", entry.get("1.3").getAsString());
        String fileUrl = entry.get("27").getAsString();
        assertTrue(fileUrl.endsWith("kvittering.pdf"));
        // Fetches the stored file URL with a fresh client that sends no session cookie, and
        // expects exactly the bytes that were written.
        try (okhttp3.Response file = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(fileUrl).build()).execute()) {
            assertEquals("%PDF kvittering", file.body().string());
        }
    }

    @Test
    public void updateInfoOpensFormOneWithTheUserFilledIn() {
        // The profile's update-info button should land on the form detail screen, with the user's
        // name and e-mail already filled in.
        activity.findViewById(R.id.btn_profile).performClick();
        Harness.idle();
        activity.findViewById(R.id.btn_update_info).performClick();
        Harness.waitFor(() -> ((LinearLayout) activity.findViewById(R.id.form_container)).getChildCount() > 1);
        assertEquals(R.id.navigation_forms_detail, Harness.destination(activity));
        assertEquals("Per Olsen", ((EditText) input("Fullt navn")).getText().toString());
        assertEquals("per.ansatt@firma.example", ((EditText) input("E-post")).getText().toString());
        assertEquals("Jeg bekrefter at opplysningene stemmer", ((CheckBox) input("Samtykke")).getText().toString());
        submit();
        // The prefilled name and e-mail alone do not pass the required check, so the submit is
        // refused.
        assertEquals("Fyll ut påkrevde felt", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Walks the tree depth-first and pre-order, adding every EditText in child order and
     * descending into each ViewGroup.
     */
    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) found.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }
}
