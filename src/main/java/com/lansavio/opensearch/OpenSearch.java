package com.lansavio.opensearch;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.LiveFolders;

/**
 * Convenience definitions for OpenSearchProvider
 */
public class OpenSearch {

    public static final String AUTHORITY = "com.lansavio.opensearch";
    private static final Uri BASE_URI = Uri.parse(String.format("%s://%s", ContentResolver.SCHEME_CONTENT, AUTHORITY));
    private static final String CONTENT_TYPE_DIR = ContentResolver.CURSOR_DIR_BASE_TYPE;
    private static final String CONTENT_TYPE_ITEM = ContentResolver.CURSOR_ITEM_BASE_TYPE;
    private static final String CONTENT_TYPE = "vnd.android.cursor";
    /**
     * Gives "vnd.android.cursor.dir/com.lansavio.opensearch"; the nested classes append ".engines"
     * or ".suggestions".
     */
    private static final String BASE_CONTENT_DIR = String.format("%s/%s", CONTENT_TYPE_DIR, AUTHORITY);
    /**
     * Same as the dir type but with the single-item base type, for URIs that address one row.
     */
    private static final String BASE_CONTENT_ITEM = String.format("%s/%s", CONTENT_TYPE_ITEM, AUTHORITY);

    public static final String OPEN_SEARCH_SUGGESTION_URL = "http://android-open-search.appspot.com/m/suggestions.do";
    /**
     * Format string with two %s slots filled in order: the query text, then a url value.
     */
    public static final String OPEN_SEARCH_SUGGESTION_URL_GET = OPEN_SEARCH_SUGGESTION_URL + "?q=%s&url=%s";

    /**
     * Charset name for the suggestion request.
     */
    public static final String OPEN_SEARCH_SUGGESTION_ENCODING = "ISO-8859-1";

    public static final Uri ADD_PROVIDER_URI = Uri.parse("http://android-open-search.appspot.com/m/");

    /**
     * Column defs and helpers for the engines provider table
     */
    public static class Provider {

        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_SHORT_NAME = "shortName";
        public static final String COL_DESCRIPTION = "description";
        public static final String COL_INPUT_ENCODING = "inputEncoding";
        public static final String COL_SEARCH_URL = "searchUrl";
        public static final String COL_SUGGESTION_URL = "suggestionUrl";
        public static final String COL_ICON = "image";

        public static final String TABLE_NAME = "engines";
        public static final String PATH = "engines";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);
        /**
         * The dir MIME type with ".engines" appended after the authority.
         */
        public static final String CONTENT_DIR = String.format("%s.%s", BASE_CONTENT_DIR, PATH);
        /**
         * Gives "vnd.android.cursor.item/com.lansavio.opensearch.engines".
         */
        public static final String CONTENT_ITEM = String.format("%s.%s", BASE_CONTENT_ITEM, PATH);
    }
    
    /**
     * Column defs and helpers for the live folder extension of engines provider table
     */
    public static class ProviderLiveFolder {

        /**
         * Each value is a ready projection term of the form "column AS alias"; this first one
         * aliases _id to itself, so the id column keeps its name.
         */
        public static final String COL_ID = Provider.COL_ID + " AS " + BaseColumns._ID;
        public static final String COL_SHORT_NAME = Provider.COL_SHORT_NAME + " AS " + LiveFolders.NAME;
        public static final String COL_DESCRIPTION = Provider.COL_DESCRIPTION + " AS " + LiveFolders.DESCRIPTION;
        public static final String COL_IMAGE = Provider.COL_ICON + " AS " + LiveFolders.ICON_BITMAP;
        
        public static final String PATH = "live/" + Provider.PATH;
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);
    }

    /**
     * Column defs and helpers for the icon file paths for the engines provider table
     */
    public static class ProviderIcon {

        public static final String PATH_PATTERN = "combined_icon_%s";

        /**
         * Formats the row id into the pattern, so uid 7 gives "combined_icon_7"; DatabaseHelper
         * uses this as the private file name.
         */
        public static final String getPath(long uid) {
            return String.format(PATH_PATTERN, uid);
        }
    }

    /**
     * Column defs and helpers for the suggestions
     */
    public static class Suggestion {

        public static final String COL_ID = BaseColumns._ID;
        public static final String COL_SUGGESTION = "suggestion";
        public static final String PATH = "suggestions";
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);
        /**
         * Gives vnd.android.cursor.dir/com.lansavio.opensearch.suggestions.
         */
        public static final String CONTENT_DIR = String.format("%s.%s", BASE_CONTENT_DIR, PATH);
        public static final String CONTENT_ITEM = String.format("%s.%s", BASE_CONTENT_ITEM, PATH);
    }
}
