/*
 * Declares asynchronous reads of static JSON files from the S3 endpoint, with a US and an EU
 * variant of each file. The HEAD variants fetch only the headers of the curated-topic files and
 * report through a Callback<Void>, with no body to parse.
 */
package com.ixretro.api;

import com.ixretro.api.models.CuratedTopic;
import com.ixretro.api.models.Team;
import com.ixretro.api.models.Topic;

import java.util.List;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.HEAD;

public interface S3Api {
    @GET("/sy-json/curated_topics_v2.json")
    void getCuratedTopicsUS(Callback<List<CuratedTopic>> listener);

    @GET("/sy-json/curated_topics_v2_eu.json")
    void getCuratedTopicsEU(Callback<List<CuratedTopic>> callback);

    @HEAD("/sy-json/curated_topics_v2.json")
    void getCuratedTopicsHeadersUS(Callback<Void> callback);

    @HEAD("/sy-json/curated_topics_v2_eu.json")
    void getCuratedTopicsHeadersEU(Callback<Void> callback);

    @GET("/sy-json/hierarchy.json")
    void getHierarchy(Callback<List<Team>> listener);

    @GET("/sy-json/hierarchy_eu.json")
    void getHierarchyEU(Callback<List<Team>> callback);

    /**
     * Reads the scoreboard file into a list of Topic models; getFiltersEU reads the EU file the
     * same way.
     */
    @GET("/sy-json/scoreboard_v3.json")
    void getFilters(Callback<List<Topic>> listener);

    @GET("/sy-json/scoreboard_v3_eu.json")
    void getFiltersEU(Callback<List<Topic>> callback);
}
