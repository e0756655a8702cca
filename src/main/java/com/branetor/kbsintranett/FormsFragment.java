/*
 * Builds a fill-in screen at run time from a form definition fetched by form id, sends the answers
 * to the form service, and lists the current user's earlier entries. The flow runs as follows:
 * onCreateView calls fetchFormStructure, which hands the form to renderDynamicForm, which then
 * calls fetchFormEntries. renderDynamicForm registers one input view per field or sub-input in
 * shared id-keyed maps, which conditional logic, submission and clearing all read. A second set of
 * maps holds the child form shown in a dialog, whose saved entries are collected and their ids
 * written into a hidden input of the parent. File and camera picks go through launchers registered
 * in onCreate and are routed by the shared pending field id and child flag.
 */
package com.branetor.kbsintranett;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormsFragment extends Fragment {

    private static final String TAG = "FormsFragment";
    /**
     * Default form id; it is replaced only when the arguments carry a non-zero "formId".
     */
    private static final int ID_ANSATTEOPPLYSNINGER = 1;

    /**
     * Matches a numbered title and captures the rest as group 2; for "12 - Travel", group 1 is
     * "12", " - " is consumed by the separator class, and group 2 is "Travel".
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("^(\\d+)[.\\s-]+\\s*(.*)");

    private LinearLayout formContainer;
    private LinearLayout nestedEntriesContainer;
    private TextView totalAmountView;
    private LinearLayout historyContainer;
    private TextView txtStatus;
    private TextView lblHistory;
    private ProgressBar loadingSpinner;

    private View historyWrapper;
    private ImageView btnToggleHistory;

    private int formId = ID_ANSATTEOPPLYSNINGER;
    private GravityForm currentForm;
    private final OkHttpClient client = new OkHttpClient();

    /**
     * Field id to the wrapper layout of a shown field; conditional logic toggles these, and submit
     * skips inputs whose wrapper is not visible.
     */
    private Map<String, View> fieldWrappers = new HashMap<>();
    /**
     * Input id to the view that holds its value; for checkbox, consent and composite fields the
     * keys are the sub-input ids, not the field id.
     */
    private Map<String, View> inputViews = new HashMap<>();
    /**
     * Input id to its required flag, read at submit; a missing key counts as not required.
     */
    private Map<String, Boolean> requiredFieldsMap = new HashMap<>();
    /**
     * Field id to the file chosen for the main form; each new pick for the same field replaces the
     * old Uri.
     */
    private Map<String, Uri> fileUploads = new HashMap<>();

    /**
     * Same roles as the maps above, but for the child form dialog; showChildFormDialog clears all
     * three, so they hold only the dialog that is currently open.
     */
    private Map<String, View> childInputViews = new HashMap<>();
    private Map<String, Boolean> childRequiredFieldsMap = new HashMap<>();
    private Map<String, Uri> childFileUploads = new HashMap<>();
    /**
     * Child entries saved so far, in the order added; their ids become the comma-joined value of
     * the hidden nested-form input.
     */
    private List<NestedEntry> nestedEntries = new ArrayList<>();

    /**
     * Set by a file button just before the source dialog opens and read by the launcher callbacks,
     * so the result goes to the last button pressed.
     */
    private String pendingFileFieldId = null;
    /** The id of the nested form field, whose hidden input carries the child entry ids. */
    private String nestedFormFieldId;
    /**
     * Tells handleFileSelection whether the pick belongs to the child dialog maps or to the main
     * form maps.
     */
    private boolean isSelectingForChild = false;

    private ActivityResultLauncher<Intent> filePickerLauncher;
    private ActivityResultLauncher<Uri> takePictureLauncher;
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Target Uri for the camera; it is created in openCamera before launch and read back when the
     * capture reports success.
     */
    private Uri currentPhotoUri;

    /**
     * Base of the direct OkHttp calls for submissions and entry history, built once per fragment
     * instance from the Retrofit base URL.
     */
    private final String BASE_URL_GF = RetrofitClient.getBaseUrl() + "wp-json/gf/v2";
    private static final int ID_REFUSJON_UTLEGG = 16;

    /**
     * A saved child entry as listed under the nested field: the id comes from the submit response,
     * and the description and price are the texts typed in the dialog.
     */
    private static class NestedEntry {
        String id;
        String description;
        String price;

        NestedEntry(String id, String description, String price) {
            this.id = id;
            this.description = description;
            this.price = price;
        }
    }

    /**
     * Registers the three result launchers, whose callbacks depend on the pending field id and
     * child flag set by the file button.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registrer aktivitetene FØR onCreateView
        filePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled picker or one that returns no Intent leaves the field unchanged.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                        Uri uri = result.getData().getData();
                        if (uri != null && pendingFileFieldId != null) {
                            handleFileSelection(pendingFileFieldId, uri, isSelectingForChild);
                        }
                    }
                }
        );

        // TakePicture returns only a success flag; the photo itself is already written to
        // currentPhotoUri.
        takePictureLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                success -> {
                    if (success && currentPhotoUri != null && pendingFileFieldId != null) {
                        handleFileSelection(pendingFileFieldId, currentPhotoUri, isSelectingForChild);
                    }
                }
        );

        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // A grant leads straight to the camera, so the user does not need to choose
                    // "Ta bilde" again.
                    if (isGranted) openCamera();
                    else Toast.makeText(getContext(), "Kameratillatelse trengs.", Toast.LENGTH_SHORT).show();
                }
        );
    }

    /**
     * Binds the layout views, picks the form id and starts the form download each time the view is
     * created.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forms, container, false);

        formContainer = view.findViewById(R.id.form_container);
        historyContainer = view.findViewById(R.id.historyContainer);
        historyWrapper = view.findViewById(R.id.history_wrapper);
        txtStatus = view.findViewById(R.id.txt_status);
        lblHistory = view.findViewById(R.id.lbl_history);
        loadingSpinner = view.findViewById(R.id.loading_spinner);
        btnToggleHistory = view.findViewById(R.id.btn_toggle_history);

        if (btnToggleHistory != null) {
            btnToggleHistory.setOnClickListener(v -> toggleHistoryVisibility());
        }

        if (getArguments() != null) {
            int passedId = getArguments().getInt("formId", 0);
            // An absent argument reads as 0, so both the missing case and an explicit 0 keep the
            // default id.
            if (passedId != 0) formId = passedId;
        }

        fetchFormStructure();
        return view;
    }

    /**
     * Flips the history panel between shown and gone and swaps the arrow icon to match; it does
     * nothing if either view is missing from the layout.
     */
    private void toggleHistoryVisibility() {
        if (historyWrapper == null || btnToggleHistory == null) return;
        if (historyWrapper.getVisibility() == View.VISIBLE) {
            historyWrapper.setVisibility(View.GONE);
            btnToggleHistory.setImageResource(android.R.drawable.arrow_down_float);
        } else {
            historyWrapper.setVisibility(View.VISIBLE);
            btnToggleHistory.setImageResource(android.R.drawable.arrow_up_float);
        }
    }

    /**
     * Shows the spinner, downloads the form definition and, on success, renders it and then loads
     * the history.
     */
    private void fetchFormStructure() {
        if (loadingSpinner != null) loadingSpinner.setVisibility(View.VISIBLE);
        RetrofitClient.getApiService().getForm(formId).enqueue(new Callback<GravityForm>() {
            @Override
            public void onResponse(@NonNull Call<GravityForm> call, @NonNull Response<GravityForm> response) {
                // A failed or empty response hides the spinner and says that no form came.
                if (response.isSuccessful() && response.body() != null) {
                    // Stored before rendering because evaluateAllConditionalLogic reads its
                    // fields; if the fragment is detached, the form is kept but nothing is drawn.
                    currentForm = response.body();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
                            renderDynamicForm(currentForm);
                            // History is requested only after a successful render, so a failed
                            // form load shows no history.
                            fetchFormEntries();
                        });
                    }
                } else {
                    onFailure(call, new IOException("HTTP " + response.code()));
                }
            }
            @Override
            public void onFailure(@NonNull Call<GravityForm> call, @NonNull Throwable t) {
                if (loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);
                updateStatus("Kunne ikke hente skjemaet");
            }
        });
    }

    /**
     * Rebuilds the whole form UI and clears the main-form maps and nested entries, so views from
     * an earlier render are not read on submit; the child maps, totalAmountView and
     * nestedFormFieldId are not reset here.
     */
    private void renderDynamicForm(GravityForm form) {
        if (formContainer == null) return;
        formContainer.removeAllViews();
        fieldWrappers.clear();
        inputViews.clear();
        requiredFieldsMap.clear();
        fileUploads.clear();
        nestedEntries.clear();

        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setTitle("Fyll ut skjema");
                // Turns off the up arrow while the form is shown; onDestroyView turns it back on.
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        TextView title = new TextView(getContext());
        title.setText("Fyll ut " + getCleanTitle(form.title));
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.BLACK);
        title.setPadding(0, 10, 0, 30);
        formContainer.addView(title);

        if (form.description != null && !form.description.isEmpty()) {
            TextView desc = new TextView(getContext());
            // Strips only a leading "number dot" prefix, so "2. Fill in" becomes "Fill in", while
            // "2 - Fill in" is left as it is.
            desc.setText(form.description.replaceFirst("^\\d+\\.\\s*", ""));
            desc.setPadding(0, 0, 0, 40);
            formContainer.addView(desc);
        }

        if (form.fields != null) {
            for (GravityField field : form.fields) {
                // Hidden fields get no wrapper and no input, so they are never sent, and rules
                // that test them read an empty string.
                if ("hidden".equals(field.type) || field.isHidden || "hidden".equals(field.visibility)) continue;

                LinearLayout fieldWrapper = new LinearLayout(getContext());
                fieldWrapper.setOrientation(LinearLayout.VERTICAL);
                fieldWrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                fieldWrapper.setPadding(0, 10, 0, 20);
                // Registered before the type dispatch, so section and html blocks can also be
                // hidden by conditional logic.
                fieldWrappers.put(String.valueOf(field.id), fieldWrapper);

                if ("section".equals(field.type)) {
                    addSectionHeader(fieldWrapper, field.label, field.description);
                    formContainer.addView(fieldWrapper);
                    continue;
                }

                if ("html".equals(field.type)) {
                    if (field.content != null && !field.content.isEmpty()) {
                        TextView htmlTv = new TextView(getContext());
                        htmlTv.setText(Html.fromHtml(field.content, Html.FROM_HTML_MODE_COMPACT));
                        fieldWrapper.addView(htmlTv);
                    }
                    formContainer.addView(fieldWrapper);
                    continue;
                }

                TextView label = new TextView(getContext());
                String labelText = field.label;
                if (field.isRequired) labelText += " *";
                label.setText(labelText);
                label.setTextColor(Color.DKGRAY);
                label.setTypeface(null, Typeface.BOLD);
                label.setPadding(0, 10, 0, 5);
                fieldWrapper.addView(label);

                // Order matters: nested form, calculated product, time and file upload are matched
                // by type before the inputs check. Fields with inputs then become consent,
                // checkbox or composite. Radio, select, textarea and date are used only when a
                // field has no inputs, and anything else falls back to a text field.
                if ("form".equals(field.type)) {
                    renderNestedFormField(fieldWrapper, field);
                } else if ("product".equals(field.type) && "calculation".equals(field.inputType)) {
                    // The total view registers no input, so nothing from it is submitted.
                    renderTotalSumField(fieldWrapper, field);
                } else if ("time".equals(field.type)) {
                    renderTimeField(fieldWrapper, field, inputViews, requiredFieldsMap);
                } else if ("fileupload".equals(field.type)) {
                    renderFileUploadField(fieldWrapper, field, inputViews, requiredFieldsMap, false);
                } else if (field.inputs != null && !field.inputs.isEmpty()) {
                    if ("consent".equals(field.type)) {
                        renderConsentField(fieldWrapper, field, inputViews, requiredFieldsMap);
                    } else if ("checkbox".equals(field.type) || "multi_choice".equals(field.type)) {
                        renderCheckboxField(fieldWrapper, field, inputViews, requiredFieldsMap);
                    } else {
                        renderCompositeField(fieldWrapper, field, inputViews, requiredFieldsMap);
                    }
                } else if ("radio".equals(field.type)) {
                    renderRadioField(fieldWrapper, field, inputViews, requiredFieldsMap);
                } else if ("select".equals(field.type)) {
                    renderSelectField(fieldWrapper, field, inputViews, requiredFieldsMap);
                } else if ("textarea".equals(field.type)) {
                    renderTextAreaField(fieldWrapper, field, inputViews, requiredFieldsMap);
                } else if ("date".equals(field.type)) {
                    renderDateField(fieldWrapper, field, inputViews, requiredFieldsMap);
                } else {
                    renderTextField(fieldWrapper, field, inputViews, requiredFieldsMap);
                }

                if (field.description != null && !field.description.isEmpty()) {
                    TextView desc = new TextView(getContext());
                    desc.setText(Html.fromHtml(field.description, Html.FROM_HTML_MODE_COMPACT));
                    desc.setTextSize(12);
                    desc.setTextColor(Color.GRAY);
                    fieldWrapper.addView(desc);
                }

                formContainer.addView(fieldWrapper);
            }

            // The submit button is added only when the form has a field list.
            Button submitBtn = new Button(getContext());
            submitBtn.setText("Send inn skjema");
            submitBtn.setTextColor(Color.WHITE);
            submitBtn.setBackgroundColor(Color.parseColor("#0069B3"));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, 60, 0, 20);
            submitBtn.setLayoutParams(p);
            submitBtn.setOnClickListener(v -> submitDynamicForm());
            formContainer.addView(submitBtn);
            // Runs once with the empty or prefilled values, so fields whose show-rules fail start
            // hidden.
            evaluateAllConditionalLogic();
        }
    }

    // --- NESTED FORM LOGIC ---

    private void renderNestedFormField(LinearLayout wrapper, GravityField field) {
        // Only the last nested form field rendered is remembered, and refreshNestedList writes the
        // ids into that field's hidden input.
        nestedFormFieldId = field.id;
        nestedEntriesContainer = new LinearLayout(getContext());
        nestedEntriesContainer.setOrientation(LinearLayout.VERTICAL);
        nestedEntriesContainer.setPadding(0,10,0,10);
        wrapper.addView(nestedEntriesContainer);

        Button addBtn = new Button(getContext());
        addBtn.setText("Legg til vedlegg");
        addBtn.setBackgroundColor(Color.parseColor("#53AFE9"));
        addBtn.setTextColor(Color.WHITE);

        addBtn.setOnClickListener(v -> {
            // Falls back to child form 18 when gpnfForm is absent or not an integer.
            int targetChildId = 18;
            if (field.gpnfForm != null) {
                try { targetChildId = Integer.parseInt(field.gpnfForm); } catch (NumberFormatException e) { e.printStackTrace(); }
            }
            openChildFormDialog(targetChildId, field.id);
        });

        wrapper.addView(addBtn);

        // Skjult felt som bærer verdien til det nestede skjemafeltet
        EditText entryIds = new EditText(getContext());
        entryIds.setVisibility(View.GONE);
        inputViews.put(field.id, entryIds);
    }

    /**
     * Creates the view that refreshNestedList fills with the sum of the nested prices; it starts
     * at zero.
     */
    private void renderTotalSumField(LinearLayout wrapper, GravityField field) {
        totalAmountView = new TextView(getContext());
        totalAmountView.setText("Kr 0,00");
        totalAmountView.setTextSize(18);
        totalAmountView.setTypeface(null, Typeface.BOLD);
        totalAmountView.setPadding(10, 10, 10, 10);
        wrapper.addView(totalAmountView);
    }

    /**
     * Shows a non-cancelable loading dialog while the child form downloads; it is dismissed on
     * every outcome, and only a successful body opens the child dialog.
     */
    private void openChildFormDialog(int childFormId, String parentFieldId) {
        final ProgressBar progress = new ProgressBar(getContext());
        AlertDialog pd = new AlertDialog.Builder(getContext()).setView(progress).setMessage("Laster skjema...").setCancelable(false).show();

        RetrofitClient.getApiService().getForm(childFormId).enqueue(new Callback<GravityForm>() {
            @Override public void onResponse(@NonNull Call<GravityForm> c, @NonNull Response<GravityForm> r) {
                pd.dismiss();
                if(r.isSuccessful() && r.body()!=null) showChildFormDialog(r.body(), parentFieldId);
            }
            @Override public void onFailure(@NonNull Call<GravityForm> c, @NonNull Throwable t) { pd.dismiss(); }
        });
    }

    /**
     * The parameter shadows the field of the same name; it is the parent field id passed on to
     * submitChildForm.
     */
    private void showChildFormDialog(GravityForm childForm, String nestedFormFieldId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Cleared so that inputs and files from an earlier dialog are not sent with this child
        // entry.
        childInputViews.clear(); childRequiredFieldsMap.clear(); childFileUploads.clear();

        ScrollView scroll = new ScrollView(getContext());
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30,30,30,30);
        scroll.addView(layout);

        for (GravityField field : childForm.fields) {
            // Unlike the main form, only type and isHidden are checked here; the visibility
            // property is ignored.
            if ("hidden".equals(field.type) || field.isHidden) continue;
            LinearLayout wrapper = new LinearLayout(getContext());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.setPadding(0,10,0,20);
            TextView lbl = new TextView(getContext());
            lbl.setText(field.label + (field.isRequired?" *":""));
            lbl.setTypeface(null, Typeface.BOLD);
            wrapper.addView(lbl);

            if ("fileupload".equals(field.type)) {
                renderFileUploadField(wrapper, field, childInputViews, childRequiredFieldsMap, true);
            } else if ("product".equals(field.type)) {
                 // A product field becomes a plain decimal input registered under the field id, so
                 // its typed amount is sent as that field's value.
                 EditText pPrice = new EditText(getContext());
                 pPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                 pPrice.setHint("Kr 0.00");
                 wrapper.addView(pPrice);
                 childInputViews.put(field.id, pPrice);
                 childRequiredFieldsMap.put(field.id, field.isRequired);
            } else {
                // Because the child map is not inputViews, renderTextField skips the user prefill
                // for these fields.
                renderTextField(wrapper, field, childInputViews, childRequiredFieldsMap);
            }
            layout.addView(wrapper);
        }

        builder.setView(scroll);
        // A null listener here, then a listener set after show(), keeps the dialog open on click;
        // it is dismissed only after a successful upload, so a failed upload keeps the typed
        // values.
        builder.setPositiveButton("Legg til vedlegg", null);
        builder.setNegativeButton("Avbryt", (d, w) -> d.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            submitChildForm(childForm.id, dialog, nestedFormFieldId);
        });
    }

    /**
     * Posts the child form as multipart with the non-empty values as "input_<id>" parts plus any
     * chosen files, and on a valid response adds the new entry to the nested list.
     */
    private void submitChildForm(int childFormId, AlertDialog dialog, String nestedFormFieldId) {
        JSONObject data = new JSONObject();
        for (Map.Entry<String, View> e : childInputViews.entrySet()) {
            String val = getInputValueGeneric(e.getValue());
            if(!val.isEmpty()) try { data.put("input_"+e.getKey(), val); } catch(JSONException ex) { ex.printStackTrace(); }
        }

        List<MultipartBody.Part> parts = new ArrayList<>();
        Map<String, RequestBody> fields = new HashMap<>();
        try {
            // Konverter JSON data til RequestBody
            JSONArray keys = data.names();
            if(keys!=null) for(int i=0; i<keys.length(); i++) {
                String k = keys.getString(i);
                fields.put(k, RequestBody.create(MultipartBody.FORM, data.getString(k)));
            }
            // Legg til nested ID hvis relevant
            if(nestedFormFieldId != null) {
                // Tells the server which parent field this child entry belongs to.
                fields.put("gpnf_entry_nested_form_field", RequestBody.create(MultipartBody.FORM, nestedFormFieldId));
            }

            for(Map.Entry<String, Uri> f : childFileUploads.entrySet()) {
                MultipartBody.Part p = getFilePart("input_" + f.getKey(), f.getValue());
                // A file whose part cannot be built is dropped without a message.
                if(p!=null) parts.add(p);
            }

            Toast.makeText(getContext(), "Laster opp...", Toast.LENGTH_SHORT).show();

            RetrofitClient.getApiService().submitMultipartForm(childFormId, fields, parts)
                    .enqueue(new Callback<JsonElement>() {
                        @Override
                        public void onResponse(@NonNull Call<JsonElement> c, @NonNull Response<JsonElement> r) {
                            if(r.isSuccessful() && r.body() != null) {
                                JsonObject resp = r.body().getAsJsonObject();
                                // Success needs both an HTTP success and is_valid set to true; any
                                // other reply reaches onFailure, which shows a toast and leaves
                                // the dialog open.
                                if(resp.has("is_valid") && resp.get("is_valid").getAsBoolean()) {
                                    // Henter Entry ID fra Gravity Forms respons
                                    String entryId = resp.get("entry_id").getAsString();
                                    // Description and amount are read from child inputs with the
                                    // fixed ids "3" and "4"; if the child form has no such ids,
                                    // the null view yields an empty string.
                                    String description = getInputValueGeneric(childInputViews.get("3"));
                                    String beloep = getInputValueGeneric(childInputViews.get("4"));

                                    addNestedEntry(entryId, description, beloep);
                                    dialog.dismiss();
                                    return;
                                }
                            }
                            onFailure(c, new IOException("HTTP " + r.code()));
                        }
                        @Override public void onFailure(@NonNull Call<JsonElement> c, @NonNull Throwable t) {
                            if (getContext() != null) Toast.makeText(getContext(), "Kunne ikke laste opp vedlegget", Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Appends the entry and redraws the list, total and hidden id field in one step.
     */
    private void addNestedEntry(String id, String desc, String price) {
        nestedEntries.add(new NestedEntry(id, desc, price));
        refreshNestedList();
    }

    /**
     * Redraws the nested entry list, sums the prices and writes the comma-joined entry ids into
     * the hidden input of nestedFormFieldId.
     */
    private void refreshNestedList() {
        if (nestedEntriesContainer == null) return;
        nestedEntriesContainer.removeAllViews();
        double total = 0;
        List<String> ids = new ArrayList<>();

        for (NestedEntry entry : nestedEntries) {
            ids.add(entry.id);
            // Keeps digits, commas and dots, then treats a comma as the decimal mark: "1 234,50
            // kr" becomes "1234.50" and adds 1234.5. A price with both separators, like
            // "1.234,50", becomes "1.234.50", fails to parse and adds nothing.
            String numeric = entry.price.replaceAll("[^0-9,.]", "").replace(",", ".");
            try { if(!numeric.isEmpty()) total += Double.parseDouble(numeric); } catch(NumberFormatException ignored) {}

            TextView tv = new TextView(getContext());
            tv.setText(entry.description + " (" + entry.price + ")");
            tv.setPadding(10,10,10,10);
            nestedEntriesContainer.addView(tv);
        }
        // String.format without a locale uses the device default, so the decimal mark follows the
        // phone's settings.
        if (totalAmountView != null) totalAmountView.setText("Totalt: Kr " + String.format("%.2f", total));

        // Oppdater feltet for GF som inneholder ID-listen
        View v = inputViews.get(nestedFormFieldId);
        if(v instanceof EditText) ((EditText)v).setText(TextUtils.join(",", ids));
    }

    // --- FILE UPLOAD LOGIC ---

    private void renderFileUploadField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req, boolean isChild) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);

        Button btn = new Button(getContext());
        btn.setText("Velg fil / Kamera");
        btn.setOnClickListener(v -> {
            // Shared state is set before any picker opens, because the launcher callbacks have no
            // other way to know which field asked.
            pendingFileFieldId = f.id;
            isSelectingForChild = isChild;
            showFileSourceDialog();
        });

        TextView tv = new TextView(getContext());
        tv.setText("Ingen valgt");
        tv.setPadding(20,0,0,0);
        btn.setTag(tv);

        row.addView(btn);
        row.addView(tv);
        w.addView(row);

        inputs.put(f.id, btn);
        req.put(f.id, f.isRequired);
    }

    private void showFileSourceDialog() {
        String[] options = {"Ta bilde", "Velg fil"};
        new AlertDialog.Builder(getContext())
                .setTitle("Last opp")
                .setItems(options, (d, w) -> {
                    // Index 0 is "Ta bilde"; the camera opens at once if permission is held,
                    // otherwise the permission launcher opens it after a grant.
                    if(w==0) {
                        if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED) openCamera();
                        else requestPermissionLauncher.launch(Manifest.permission.CAMERA);
                    } else {
                        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                        // Any MIME type is accepted.
                        i.setType("*/*");
                        filePickerLauncher.launch(i);
                    }
                }).show();
    }

    /**
     * If the temporary file cannot be created, nothing is launched and no message is shown.
     */
    private void openCamera() {
        currentPhotoUri = createImageUri();
        if(currentPhotoUri != null) takePictureLauncher.launch(currentPhotoUri);
    }

    private Uri createImageUri() {
        try {
            // An empty temporary file in the app's own external pictures folder, exposed through
            // the FileProvider authority so the camera app can write to it.
            File f = File.createTempFile("IMG_", ".jpg", requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            return FileProvider.getUriForFile(requireContext(), "com.branetor.kbsintranett.fileprovider", f);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Stores the pick in the main or child map by field id and shows the file name in the label
     * kept in the button's tag.
     */
    private void handleFileSelection(String fid, Uri uri, boolean child) {
        if(child) childFileUploads.put(fid, uri);
        else fileUploads.put(fid, uri);

        View v = child ? childInputViews.get(fid) : inputViews.get(fid);
        if(v instanceof Button && v.getTag() instanceof TextView) {
            ((TextView)v.getTag()).setText(getFileName(uri));
        }
    }

    /**
     * For content Uris, uses the provider's display name; otherwise, or if that name is missing,
     * uses the last path segment, so a path ending in "/IMG_1.jpg" gives "IMG_1.jpg".
     */
    private String getFileName(Uri uri) {
        String r = null;
        if (uri.getScheme().equals("content")) {
            try (Cursor c = getContext().getContentResolver().query(uri, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if(i>=0) r = c.getString(i);
                }
            }
        }
        if (r == null) {
            r = uri.getPath();
            int c = r.lastIndexOf('/');
            if (c != -1) r = r.substring(c + 1);
        }
        return r;
    }

    /**
     * Returns group 2 of TITLE_PATTERN for a numbered title; a title that does not match comes
     * back unchanged and untrimmed, and null gives "".
     */
    private String getCleanTitle(String t) {
        if(t==null) return "";
        Matcher m = TITLE_PATTERN.matcher(t.trim());
        return m.find() ? m.group(2) : t;
    }

    /**
     * The field is not focusable, so no keyboard appears and a tap opens a 24-hour picker that
     * starts at the current time. A choice of 9 and 5 is stored as "09:05".
     */
    private void renderTimeField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req) {
        EditText et = new EditText(getContext());
        et.setFocusable(false);
        et.setHint("00:00");
        et.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            new TimePickerDialog(getContext(), (v1, h, m) -> {
                et.setText(String.format("%02d:%02d", h, m));
                evaluateAllConditionalLogic();
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        });
        w.addView(et);
        inputs.put(f.id, et);
        req.put(f.id, f.isRequired);
    }

    /**
     * Plain input for text-like fields; number and phone both get the phone keypad.
     */
    private void renderTextField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req) {
        EditText et = new EditText(getContext());
        if ("number".equals(f.type) || "phone".equals(f.type)) et.setInputType(InputType.TYPE_CLASS_PHONE);
        else if ("email".equals(f.type)) et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Prefill data fra UserManager
        if(inputs == inputViews) {
            UserManager um = UserManager.getInstance();
            String l = f.label.toLowerCase();
            if (l.contains("e-post")) et.setText(um.getUserEmail());
            if (l.contains("navn")) et.setText(um.getUserDisplayName());
        }

        // Each edit re-runs all conditional logic, so dependent fields show or hide while typing.
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int c, int a) {}
            public void onTextChanged(CharSequence s, int start, int b, int c) {}
            public void afterTextChanged(Editable s) { evaluateAllConditionalLogic(); }
        });
        w.addView(et);
        inputs.put(f.id, et);
        req.put(f.id, f.isRequired);
    }

    /**
     * No text watcher is attached, so rules that test a textarea update only when another input
     * changes.
     */
    private void renderTextAreaField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req) {
        EditText et = new EditText(getContext());
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        et.setMinLines(3);
        w.addView(et);
        inputs.put(f.id, et);
        req.put(f.id, f.isRequired);
    }

    /**
     * Each button's tag holds the choice value, which getInputValueGeneric returns instead of the
     * shown text.
     */
    private void renderRadioField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req) {
        RadioGroup rg = new RadioGroup(getContext());
        if(f.choices!=null) {
            for(GravityField.Choice c : f.choices) {
                RadioButton rb = new RadioButton(getContext());
                rb.setText(c.text);
                rb.setTag(c.value);
                rb.setOnClickListener(v -> evaluateAllConditionalLogic());
                rg.addView(rb);
            }
        }
        w.addView(rg);
        inputs.put(f.id, rg);
        req.put(f.id, f.isRequired);
    }

    /**
     * The placeholder is paired with an empty value, so positions in the options list and the
     * values list stay aligned.
     */
    private void renderSelectField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req) {
        Spinner sp = new Spinner(getContext());
        List<String> opts = new ArrayList<>();
        List<String> values = new ArrayList<>();
        opts.add("- Velg -");
        values.add("");
        if(f.choices!=null) for(GravityField.Choice c : f.choices) { opts.add(c.text); values.add(c.value); }
        sp.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, opts));
        // The choice values, by position, for getInputValueGeneric.
        sp.setTag(values);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { evaluateAllConditionalLogic(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        w.addView(sp);
        inputs.put(f.id, sp);
        req.put(f.id, f.isRequired);
    }

    /**
     * A consent field with inputs is registered under its first input's id, and a checked box
     * reads as "1".
     */
    private void renderConsentField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req) {
        CheckBox cb = new CheckBox(getContext());
        cb.setText(f.checkboxLabel != null ? f.checkboxLabel : f.label);

        String id = f.id;
        if(f.inputs != null && !f.inputs.isEmpty()) {
             // Bruker ID-en til første input hvis consent har inputs array
             id = f.inputs.get(0).id;
        }

        cb.setOnCheckedChangeListener((b, c) -> evaluateAllConditionalLogic());
        w.addView(cb);
        inputs.put(id, cb);
        req.put(id, f.isRequired);
    }

    /**
     * One box per option, keyed by the option's input id. A checked box sends "1", not the choice
     * text, and nothing is put in req, so submit never treats these boxes as required.
     */
    private void renderCheckboxField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req) {
        if(f.inputs!=null) for(GravityField opt : f.inputs) {
            CheckBox cb = new CheckBox(getContext());
            cb.setText(opt.label);
            cb.setOnCheckedChangeListener((b, c) -> evaluateAllConditionalLogic());
            w.addView(cb);
            inputs.put(opt.id, cb);
        }
    }

    /**
     * Same picker pattern as the time field; the picker month is zero-based, so day 5 with month
     * index 2 gives "05.03." followed by the year.
     */
    private void renderDateField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req) {
        EditText et = new EditText(getContext());
        et.setFocusable(false);
        et.setHint("dd.mm.yyyy");
        et.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            new DatePickerDialog(getContext(), (v1, y, m, d) -> {
                et.setText(String.format("%02d.%02d.%d", d, m + 1, y));
                evaluateAllConditionalLogic();
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        w.addView(et);
        inputs.put(f.id, et);
        req.put(f.id, f.isRequired);
    }

    /**
     * One labeled EditText per sub-input; the parent's required flag is copied to every sub-input,
     * so each part must be filled.
     */
    private void renderCompositeField(LinearLayout w, GravityField f, Map<String, View> inputs, Map<String, Boolean> req) {
        if(f.inputs!=null) for(GravityField sub : f.inputs) {
            TextView lbl = new TextView(getContext());
            lbl.setText(sub.label + (f.isRequired ? " *" : ""));
            lbl.setTextSize(12);
            w.addView(lbl);
            EditText et = new EditText(getContext());
            w.addView(et);
            inputs.put(sub.id, et);
            req.put(sub.id, f.isRequired);
        }
    }

    /**
     * Adds a bold title, an optional HTML description and a 2-pixel grey divider line.
     */
    private void addSectionHeader(LinearLayout w, String l, String d) {
        TextView t = new TextView(getContext());
        t.setText(l);
        t.setTextSize(18);
        t.setTypeface(null,Typeface.BOLD);
        t.setTextColor(Color.parseColor("#0069B3"));
        t.setPadding(0,20,0,5);
        w.addView(t);
        if(d!=null && !d.isEmpty()) {
            TextView td = new TextView(getContext());
            td.setText(Html.fromHtml(d, Html.FROM_HTML_MODE_COMPACT));
            td.setTextSize(12);
            w.addView(td);
        }
        View v = new View(getContext());
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2));
        v.setBackgroundColor(Color.LTGRAY);
        w.addView(v);
    }

    /**
     * Sets every field's wrapper from its rules: fields without logic are forced visible, and the
     * others are shown when the rules pass for "show" or fail for any other action. For example, a
     * hide rule that fails leaves the field visible.
     */
    private void evaluateAllConditionalLogic() {
        if (currentForm == null || currentForm.fields == null) return;
        for (GravityField f : currentForm.fields) {
            if (f.conditionalLogic == null) { setViewVisibility(f.id, true); continue; }
            boolean res = evaluateLogic(f.conditionalLogic);
            boolean act = "show".equalsIgnoreCase(f.conditionalLogic.actionType);
            setViewVisibility(f.id, (act && res) || (!act && !res));
        }
    }

    /**
     * "all" starts true and stops at the first failing rule; any other logic type starts false and
     * stops at the first passing rule. A rule list that is missing or empty counts as passing.
     */
    private boolean evaluateLogic(GravityField.ConditionalLogic logic) {
        if (logic.rules == null || logic.rules.isEmpty()) return true;
        boolean all = "all".equalsIgnoreCase(logic.logicType);
        boolean result = all;
        for (GravityField.Rule r : logic.rules) {
            String v = getInputValue(r.fieldId);
            boolean pass = checkRule(v, r.operator, r.value);
            if (all) { result &= pass; if(!result) break; } else { result |= pass; if(result) break; }
        }
        return result;
    }

    /**
     * Compares case-insensitively; any operator other than is, isnot and contains, such as a
     * numeric comparison, returns false.
     */
    private boolean checkRule(String in, String op, String val) {
        if (in == null) in = "";
        if (val == null) val = "";
        switch (op.toLowerCase()) {
            case "is": return in.equalsIgnoreCase(val);
            case "isnot": return !in.equalsIgnoreCase(val);
            case "contains": return in.toLowerCase().contains(val.toLowerCase());
            default: return false;
        }
    }

    /**
     * Looks only in the main form's inputs; an id with no view reads as "".
     */
    private String getInputValue(String fid) {
        return getInputValueGeneric(inputViews.get(fid));
    }

    /**
     * Reads the submit value of any input view: EditText text, selected radio tag, selected
     * spinner value, or "1" for a checked box. A null view, a Button, an unchecked radio group or
     * anything else gives "".
     */
    private String getInputValueGeneric(View v) {
        if (v instanceof EditText) return ((EditText) v).getText().toString();
        if (v instanceof RadioGroup) {
            int id = ((RadioGroup) v).getCheckedRadioButtonId();
            if (id != View.NO_ID) {
                View sel = v.findViewById(id);
                return (sel != null && sel.getTag() != null) ? sel.getTag().toString() : "";
            }
        }
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            // Position 0 is the "- Velg -" placeholder, which counts as empty; otherwise the
            // choice value, not the shown text, is returned.
            return s.getSelectedItemPosition() > 0 ? ((List<?>) s.getTag()).get(s.getSelectedItemPosition()).toString() : "";
        }
        if (v instanceof CheckBox) return ((CheckBox) v).isChecked() ? "1" : "";
        return "";
    }

    /**
     * Fields without a wrapper, such as hidden ones or keys of sub-inputs, are ignored.
     */
    private void setViewVisibility(String fid, boolean vis) {
        View v = fieldWrappers.get(fid);
        if (v != null) v.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    /**
     * Checks required inputs and gathers non-empty visible values as "input_<id>", then posts them
     * as JSON, or as multipart when any file is chosen.
     */
    private void submitDynamicForm() {
        JSONObject data = new JSONObject();
        boolean hasVal = false;
        for (Map.Entry<String, View> e : inputViews.entrySet()) {
            View wrapper = fieldWrappers.get(e.getKey());
            // An input whose key matches no wrapper is not skipped here, whatever its field's
            // visibility.
            if(wrapper != null && wrapper.getVisibility() != View.VISIBLE) continue;

            String val = getInputValueGeneric(e.getValue());
            boolean req = requiredFieldsMap.getOrDefault(e.getKey(), false);
            // File buttons always read as empty, so required uploads are excluded from this check
            // and are not enforced. A checkbox is a button too, but it is checked.
            if(req && val.isEmpty() && (e.getValue() instanceof CheckBox || !(e.getValue() instanceof Button))) {
                // The first missing required value stops the whole submit.
                Toast.makeText(getContext(), "Fyll ut påkrevde felt", Toast.LENGTH_SHORT).show();
                return;
            }
            if(!val.isEmpty()) {
                try { data.put("input_" + e.getKey(), val); hasVal=true; } catch(JSONException ignored){}
            }
        }

        // With no values and no files nothing is sent and no message is shown.
        if(hasVal || !fileUploads.isEmpty()) {
            updateStatus("Sender inn...");
            if(!fileUploads.isEmpty()) {
                sendMultipart(data);
            } else {
                // JSON path: posted directly with OkHttp and the session cookie, outside Retrofit.
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), data.toString());
                String url = BASE_URL_GF + "/forms/" + formId + "/submissions";
                Request req = new Request.Builder().url(url).post(body)
                        .header("Cookie", UserManager.getInstance().getCookie()).build();
                client.newCall(req).enqueue(new okhttp3.Callback() {
                    @Override public void onFailure(@NonNull okhttp3.Call c, @NonNull IOException e) {
                        updateStatus("Kunne ikke sende inn skjemaet");
                    }
                    // A non-successful reply is shown like a failure.
                    @Override public void onResponse(@NonNull okhttp3.Call c, @NonNull okhttp3.Response r) {
                        // OkHttp calls back on a worker thread, so the toast and reset run on the
                        // UI thread; after success, the history is reloaded to include the new
                        // entry.
                        if(r.isSuccessful() && getActivity()!=null) getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(),"Sendt!", Toast.LENGTH_LONG).show();
                            clearInputs(); fetchFormEntries();
                        });
                        else if(!r.isSuccessful()) onFailure(c, new IOException("HTTP " + r.code()));
                        // The response is closed on every path, including failures.
                        r.close();
                    }
                });
            }
        }
    }

    /**
     * Sends each JSON value as a text form part and each chosen file as a file part; a file whose
     * part cannot be built is left out without a message.
     */
    private void sendMultipart(JSONObject json) {
         List<MultipartBody.Part> parts = new ArrayList<>();
         Map<String, RequestBody> fields = new HashMap<>();
         try {
             JSONArray keys = json.names();
             if(keys!=null) for(int i=0; i<keys.length(); i++) {
                 String k = keys.getString(i);
                 fields.put(k, RequestBody.create(MultipartBody.FORM, json.getString(k)));
             }
             for(Map.Entry<String, Uri> f : fileUploads.entrySet()) {
                 MultipartBody.Part p = getFilePart("input_" + f.getKey(), f.getValue());
                 if(p!=null) parts.add(p);
             }
             RetrofitClient.getApiService().submitMultipartForm(formId, fields, parts).enqueue(new Callback<JsonElement>() {
                 @Override public void onResponse(@NonNull Call<JsonElement> c, @NonNull Response<JsonElement> r) {
                     // Same success handling as the JSON path: toast, reset the inputs and reload
                     // the history.
                     if(r.isSuccessful() && getActivity()!=null) getActivity().runOnUiThread(() -> {
                            Toast.makeText(getContext(),"Sendt!", Toast.LENGTH_LONG).show();
                            clearInputs(); fetchFormEntries();
                     });
                     else if(!r.isSuccessful()) onFailure(c, new IOException("HTTP " + r.code()));
                 }
                 @Override public void onFailure(@NonNull Call<JsonElement> c, @NonNull Throwable t) {
                     updateStatus("Kunne ikke sende inn skjemaet");
                 }
             });
         } catch (Exception e) { updateStatus("Kunne ikke sende inn skjemaet"); }
    }

    private MultipartBody.Part getFilePart(String name, Uri uri) {
        try {
            // The stream is opened only when OkHttp writes the body, and closed after that write,
            // so a request that fails before then leaves no stream open.
            ContentResolver resolver = getContext().getContentResolver();
            return MultipartBody.Part.createFormData(name, getFileName(uri), new RequestBody() {
                // Every file is labeled as generic binary, whatever its real type.
                @Override public MediaType contentType() { return MediaType.parse("application/octet-stream"); }
                @Override public void writeTo(@NonNull BufferedSink s) throws IOException { try(Source src = Okio.source(resolver.openInputStream(uri))) { s.writeAll(src); } }
            });
        } catch(Exception e) { return null; }
    }

    /**
     * Requests this form's entries filtered to those whose created_by equals the current user id,
     * such as a value of "7", with the filter JSON URL-encoded into the search parameter. Failures
     * and parse errors leave the history as it was.
     */
    private void fetchFormEntries() {
        UserManager um = UserManager.getInstance();
        String json = "{\"field_filters\":[{\"key\":\"created_by\",\"value\":\"" + um.getUserId() + "\"}]}";
        String enc = ""; try { enc = URLEncoder.encode(json, "UTF-8"); } catch(Exception e){}
        String url = BASE_URL_GF + "/entries?form_ids=" + formId + "&search=" + enc;
        Request req = new Request.Builder().url(url).header("Cookie", um.getCookie()).build();

        client.newCall(req).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(@NonNull okhttp3.Call c, @NonNull IOException e) {}
            @Override public void onResponse(@NonNull okhttp3.Call c, @NonNull okhttp3.Response r) throws IOException {
                if(r.isSuccessful()) try {
                    // The body is parsed on OkHttp's worker thread; only the view update is posted
                    // to the UI thread.
                    JSONObject root = new JSONObject(r.body().string());
                    if(root.has("entries") && getActivity()!=null) {
                        JSONArray entries = root.getJSONArray("entries");
                        getActivity().runOnUiThread(() -> showHistory(entries));
                    }
                } catch(Exception e){}
                r.close();
            }
        });
    }

    /**
     * Lists at most the first 10 entries by creation time and shows the history label only when
     * there is at least one.
     */
    private void showHistory(JSONArray entries) {
        if(historyContainer == null) return;
        historyContainer.removeAllViews();
        lblHistory.setVisibility(entries.length()>0 ? View.VISIBLE : View.GONE);
        try {
            for(int i=0; i<Math.min(entries.length(), 10); i++) {
                JSONObject e = entries.getJSONObject(i);
                TextView t = new TextView(getContext());
                t.setText("Innsendt: " + e.optString("date_created"));
                t.setPadding(10,20,10,20);
                // Each row keeps its own entry object for the detail dialog.
                t.setOnClickListener(v -> showEntryDetails(e));
                historyContainer.addView(t);
            }
        } catch(Exception e){}
    }

    /**
     * Shows the creation time and every key made only of digits, as "Felt 3: value"; keys with a
     * dot, such as "1.3", do not match and are left out.
     */
    private void showEntryDetails(JSONObject e) {
        StringBuilder sb = new StringBuilder("<b>Innsendt:</b> " + e.optString("date_created") + "<br><br>");
        JSONArray k = e.names();
        if(k!=null) for(int i=0; i<k.length(); i++) {
            String key = k.optString(i);
            if(key.matches("\\d+")) sb.append("Felt ").append(key).append(": ").append(e.optString(key)).append("<br>");
        }
        new AlertDialog.Builder(getContext()).setTitle("Detaljer").setMessage(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT)).setPositiveButton("Lukk", null).show();
    }

    /**
     * Resets EditTexts (including the hidden nested id field), check boxes and radio groups, then
     * drops the chosen files and nested entries; clearing text fires the watchers, which re-run
     * the conditional logic.
     */
    private void clearInputs() {
        for(View v : inputViews.values()) {
            if(v instanceof EditText) ((EditText)v).setText("");
            else if(v instanceof CheckBox) ((CheckBox)v).setChecked(false);
            else if(v instanceof RadioGroup) ((RadioGroup)v).clearCheck();
        }
        fileUploads.clear(); nestedEntries.clear();
        if(nestedEntriesContainer != null) nestedEntriesContainer.removeAllViews();
    }

    /**
     * Posts to the UI thread so it can be called from network callbacks; it does nothing once
     * detached.
     */
    private void updateStatus(String s) {
        if(getActivity() != null && txtStatus!=null) getActivity().runOnUiThread(() -> txtStatus.setText(s));
    }

    /**
     * Restores the up arrow that renderDynamicForm turned off.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        if(getActivity() instanceof AppCompatActivity) {
            AppCompatActivity a = (AppCompatActivity) getActivity();
            if(a.getSupportActionBar()!=null) a.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
