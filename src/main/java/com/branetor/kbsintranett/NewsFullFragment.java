/*
 * Shows a horizontal strip of category buttons above a vertical list of posts, and lets the user
 * filter the list by category. onViewCreated sets up both lists, installs the category adapter and
 * starts an asynchronous fetch of all posts. When the fetch succeeds, the callback stores the
 * posts in allPosts, rewrites each post's date for display, and builds the news adapter. Tapping a
 * post opens its detail screen. A category tap calls filterNews, which builds a sublist from
 * allPosts and hands it to that adapter. Until the first successful response there is no adapter,
 * so category taps do nothing.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewsFullFragment extends Fragment {

    private RecyclerView recyclerViewNews, recyclerViewCategories;
    private ProgressBar progressBar;
    /**
     * Full, unfiltered result of the last successful fetch. filterNews always starts from this
     * list, so choosing one category after another never narrows the posts step by step.
     */
    private List<WpPost> allPosts = new ArrayList<>();
    /**
     * Stays null until a fetch succeeds; filterNews uses this null to tell that nothing has loaded
     * yet.
     */
    private NewsAdapter newsAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_full, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerViewNews = view.findViewById(R.id.recycler_news_full);
        recyclerViewCategories = view.findViewById(R.id.recycler_categories);
        progressBar = view.findViewById(R.id.loading_news_full);

        recyclerViewNews.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewCategories.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));

        setupCategories();
        fetchAllNews();
    }

    private void setupCategories() {
        // The first entry "Alle" is the value filterNews treats as "no filter". Every other string
        // must equal a post's category name exactly, case included, or that category shows an
        // empty list.
        List<String> categories = Arrays.asList("Alle", "Avtaler og invitasjoner", "BHT", "Bilhold", "Cordel", 
                "Ferieavvikling", "Fest og moro", "Generell drift", "HMS", "IT og sikkerhet", 
                "Miljøfyrtårn", "Møtereferat", "SMX");
        
        CategoryAdapter categoryAdapter = new CategoryAdapter(categories, category -> {
            filterNews(category);
        });
        recyclerViewCategories.setAdapter(categoryAdapter);
    }

    private void fetchAllNews() {
        // The spinner stays visible until one of the two callbacks hides it.
        progressBar.setVisibility(View.VISIBLE);
        // Henter alle poster
        RetrofitClient.getApiService().getAllPosts().enqueue(new Callback<List<WpPost>>() {
            @Override
            public void onResponse(Call<List<WpPost>> call, Response<List<WpPost>> response) {
                // The callback runs later and may arrive after the fragment has been removed.
                // Returning early keeps it from touching views and a context the fragment no
                // longer has.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    // The response list itself becomes allPosts, and formatDates changes its
                    // elements in place.
                    allPosts = response.body();
                    formatDates(allPosts);
                    // The adapter gets its own copy, so the list it holds is a different object
                    // from allPosts.
                    newsAdapter = new NewsAdapter(new ArrayList<>(allPosts), post -> {
                        Bundle bundle = new Bundle();
                        // The whole post goes into the bundle as a Serializable under "post_data",
                        // which the detail screen reads.
                        bundle.putSerializable("post_data", post);
                        Navigation.findNavController(getView()).navigate(R.id.action_newsFull_to_newsDetail, bundle);
                    });
                    recyclerViewNews.setAdapter(newsAdapter);
                } else {
                    // On an error status or an empty body, no adapter is set, so the list stays
                    // blank and category taps stay inert.
                    Toast.makeText(getContext(), "Klarte ikke laste nyheter", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<WpPost>> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Nettverksfeil", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void filterNews(String category) {
        if (newsAdapter == null) return;
        
        List<WpPost> filtered = new ArrayList<>();
        // For example, with posts in the categories HMS, SMX and HMS, tapping "HMS" keeps the
        // first and third posts in their original order.
        if (category.equals("Alle")) {
            filtered.addAll(allPosts);
        } else {
            for (WpPost post : allPosts) {
                if (post.getCategoryName().equals(category)) {
                    filtered.add(post);
                }
            }
        }
        newsAdapter.updateList(filtered);
    }

    private void formatDates(List<WpPost> posts) {
        // Parses timestamps such as yyyy-MM-ddTHH:mm:ss and rewrites them as a two-digit day, a
        // dot, the short month name in the device's language, and a four-digit year.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd. MMM yyyy", Locale.getDefault());
        for (WpPost post : posts) {
            // If a date fails to parse, the exception is swallowed and that post keeps its raw
            // string. The loop then goes on to the next post.
            try {
                post.date = outputFormat.format(inputFormat.parse(post.date));
            } catch (Exception ignored) {}
        }
    }
}
