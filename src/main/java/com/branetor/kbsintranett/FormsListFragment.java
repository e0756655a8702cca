/*
 * Shows active server forms as a column of buttons, ordered by the number at the start of each
 * title. onCreateView links swipe-to-refresh to fetchFormsList and starts the first fetch. The
 * Retrofit callback filters and sorts the forms; then populateList rebuilds the container, or
 * showError replaces its contents with one message. extractNumber and cleanTitle share
 * TITLE_NUMBER_PATTERN, so the prefix that sets the order is also the one removed from the button
 * text. Tapping a button opens the detail screen with that form's id.
 */
package com.branetor.kbsintranett;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FormsListFragment extends Fragment {
    private LinearLayout formsContainer;
    private SwipeRefreshLayout swipeRefreshLayout;

    // Regex som fanger opp nummer, skilletegn og mellomrom automatisk
    private static final Pattern TITLE_NUMBER_PATTERN = Pattern.compile("^(\\d+)[.\\s-]+\\s*(.*)");

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forms_list, container, false);

        formsContainer = view.findViewById(R.id.forms_container);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this::fetchFormsList);
        // The spinner is turned on by hand for the first load; later loads start from the swipe
        // gesture, which shows the spinner itself.
        swipeRefreshLayout.setRefreshing(true);

        fetchFormsList();
        return view;
    }

    private void fetchFormsList() {
        RetrofitClient.getApiService().getFormsList().enqueue(new Callback<List<GravityForm>>() {
            @Override
            public void onResponse(@NonNull Call<List<GravityForm>> call, @NonNull Response<List<GravityForm>> response) {
                // The reply can arrive after the fragment is detached; returning here keeps the
                // callback away from views and a null context.
                if (!isAdded()) return;
                swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    List<GravityForm> activeForms = new ArrayList<>();
                    for (GravityForm form : response.body()) {
                        // Keeps only forms that getIsActive accepts and excludes the fixed ids 10
                        // and 18.
                        if (form.getIsActive() && form.id != 10 && form.id != 18) {
                            activeForms.add(form);
                        }
                    }

                    // Sorterer alt etter nummeret i starten av tittelen
                    Collections.sort(activeForms, (f1, f2) -> {
                        int n1 = extractNumber(f1.title);
                        int n2 = extractNumber(f2.title);
                        return Integer.compare(n1, n2);
                    });

                    populateList(activeForms);
                } else if (response.code() == 401 || response.code() == 403) {
                    showError("Sesjonen utløp, men er nå reparert. Vennligst sveip ned for å prøve igjen.");
                } else {
                    showError("Kunne ikke hente skjemaer. Kode: " + response.code());
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<GravityForm>> call, @NonNull Throwable t) {
                if (!isAdded()) return;
                swipeRefreshLayout.setRefreshing(false);
                showError("Nettverksfeil: Prøv igjen.");
            }
        });
    }

    private void populateList(List<GravityForm> forms) {
        // Old buttons or an earlier error are cleared first, so repeated refreshes do not stack
        // views.
        formsContainer.removeAllViews();
        if (forms.isEmpty()) {
            showError("Ingen aktive skjemaer funnet.");
            return;
        }
        for (GravityForm form : forms) {
            addFormButton(formsContainer, cleanTitle(form.title), form.id);
        }
    }

    private void addFormButton(LinearLayout container, String title, int formId) {
        Button button = new Button(getContext());
        button.setText(title);
        button.setBackgroundColor(Color.parseColor("#0069B3"));
        button.setTextColor(Color.WHITE);
        // Padding and the bottom margin of 20 are raw pixels, not dp.
        button.setPadding(30, 30, 30, 30);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, 0, 0, 20);
        button.setLayoutParams(params);

        // Each button captures its own formId and sends it in the navigation bundle under the key
        // formId.
        button.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putInt("formId", formId);
            Navigation.findNavController(v).navigate(R.id.action_formsListFragment_to_formsDetailFragment, bundle);
        });
        container.addView(button);
    }

    private void showError(String message) {
        // formsContainer stays null until onCreateView runs; this guard stops an early call from
        // failing.
        if (formsContainer == null) return;
        formsContainer.removeAllViews();
        TextView errorView = new TextView(getContext());
        errorView.setText(message);
        errorView.setTextColor(Color.parseColor("#C40426"));
        errorView.setTextSize(16);
        errorView.setGravity(Gravity.CENTER);
        errorView.setPadding(40, 100, 40, 40);
        formsContainer.addView(errorView);
    }

    // Trekker ut heltallet og lar Regexen håndtere prefikset
    private int extractNumber(String title) {
        if (title == null) return 9999;
        Matcher matcher = TITLE_NUMBER_PATTERN.matcher(title.trim());
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return 9999;
    }

    // Vasker tittelen for nummer, punktum og mellomrom
    private String cleanTitle(String title) {
        if (title == null) return "";
        Matcher matcher = TITLE_NUMBER_PATTERN.matcher(title.trim());
        if (matcher.find()) {
            // Returns the text after the number prefix, so "3. Ferie" becomes "Ferie". A title
            // without the prefix comes back untrimmed.
            return matcher.group(2);
        }
        return title;
    }
}
