/*
 * Retrofit interface describing the server's HTTP endpoints; each method returns a Call that the
 * caller enqueues, as TasksFragment does for getTasks and syncTasks. Paths are relative to the
 * base URL of the Retrofit instance that builds it. Posts come from the standard WordPress REST
 * routes with _embed, so author, featured image and terms arrive in one reply. Entries and
 * submissions use gf/v2 routes, while login, users, form definitions, tasks, calendar, handbook
 * and device registration use a custom namespace. Replies without a fixed model are read as Gson
 * JsonElement or JsonObject.
 */
package com.branetor.kbsintranett;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WordPressApiService {
    
    // Hent nyeste innlegg
    @GET("wp-json/wp/v2/posts?per_page=10&_embed")
    Call<List<WpPost>> getPosts();

    // Hent alle innlegg
    @GET("wp-json/wp/v2/posts?per_page=50&_embed")
    Call<List<WpPost>> getAllPosts();

    // Innlogging via Google fra Android
    @POST("wp-json/kbs/v1/login")
    Call<LoginResponse> googleLogin(@Body LoginRequest request);

    @GET("wp-json/kbs/v1/users")
    Call<List<User>> getUsersList();

    @GET("wp-json/kbs/v1/forms")
    Call<List<GravityForm>> getFormsList();

    /**
     * formId fills the {id} path segment.
     */
    @GET("wp-json/kbs/v1/forms/{id}")
    Call<GravityForm> getForm(@Path("id") int formId);

    /**
     * Retrofit URL-encodes the url query value; the reply is read as a loose JsonObject.
     */
    @GET("wp-json/kbs/v1/lookup-id")
    Call<JsonObject> lookupPageId(@Query("url") String url);

    // Hent innsendinger
    @GET("wp-json/gf/v2/entries")
    Call<GravityEntryResponse> getEntries(@Query("form_ids") int formId, 
                                          @Query("search") String search,
                                          @Query("paging[page_size]") int pageSize);

    /**
     * The entry id is passed as a String and the reply is left as untyped JSON.
     */
    @GET("wp-json/gf/v2/entries/{entry_id}")
    Call<JsonElement> getSingleEntry(@Path("entry_id") String entryId);

    // Hent oppgaver
    @GET("wp-json/kbs/v1/tasks")
    Call<List<TaskItem>> getTasks();

    // Synkroniser oppgaver til server
    @POST("wp-json/kbs/v1/tasks/sync")
    Call<JsonElement> syncTasks(@Body List<TaskItem> tasks);

    // Send inn skjema med vedlegg (Multipart)
    @Multipart
    @POST("wp-json/gf/v2/forms/{id}/submissions")
    Call<JsonElement> submitMultipartForm(
            @Path("id") int formId,
            @PartMap Map<String, RequestBody> textParts,
            @Part List<MultipartBody.Part> files
    );

    @GET("wp-json/kbs/v1/calendar/events")
    Call<List<CalendarEvent>> getCalendarEvents();

    /**
     * Create, update and delete all POST the same CreateEventRequest body type to separate paths.
     */
    @POST("wp-json/kbs/v1/calendar/create")
    Call<JsonElement> createCalendarEvent(@Body CreateEventRequest request);

    @POST("wp-json/kbs/v1/calendar/update")
    Call<JsonElement> updateCalendarEvent(@Body CreateEventRequest request);

    @POST("wp-json/kbs/v1/calendar/delete")
    Call<JsonElement> deleteCalendarEvent(@Body CreateEventRequest request);

    /**
     * Lists handbook items; getHandbookPage fetches one page by its numeric id.
     */
    @GET("wp-json/kbs/v1/handbook")
    Call<List<HandbookItem>> getHandbookItems();

    @GET("wp-json/kbs/v1/handbook/{id}")
    Call<HandbookPage> getHandbookPage(@Path("id") int id);

    /**
     * Posts a RegisterDeviceRequest; the reply is read as untyped JSON.
     */
    @POST("wp-json/kbs/v1/device/register")
    Call<JsonElement> registerDevice(@Body RegisterDeviceRequest request);
}
