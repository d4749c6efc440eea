/*
 * Posts a JSON string to a stats endpoint through Retrofit over OkHttp and reports the result to a
 * listener. postStats builds a new Retrofit interface for each call and enqueues the request
 * asynchronously. An HTTP error or a transport failure becomes a StatsClientError carrying a
 * status code, a type and a message. Error bodies are read as JSON with "Type" and "Message" keys,
 * and anything unreadable falls back to a generic error.
 */
package com.zenvira.whitenoise.library;

import com.zenvira.library.Log;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Simple wrapper around Retrofit for posting stats.
 */

public class StatsClient
{
    public static final String TAG = "StatsClient";
    public static final String STATS_SCHEME = "https";
    public static final String STATS_HOST = "stats.example";
    public static final int STATS_PORT = 443;

    /**
     * The stats client error class wraps possible errors into a common object
     */
    public class StatsClientError extends Throwable
    {
        /**
         * Used when no HTTP response exists, such as for a network failure.
         */
        public static final int STATUS_CODE_UNKNOWN = -1;

        /**
         * http status code, or {@link StatsClientError#STATUS_CODE_UNKNOWN} if unknown.
         */
        private int mStatusCode;

        /**
         * A field indicating the type of error.
         */
        private String mType = "";

        /**
         * A tiny human readable message describing the error.
         */
        private String mMessage = "";

        public StatsClientError( int statusCode, String type, String message )
        {
            mStatusCode = statusCode;
            mType = type;
            mMessage = message;
        }

        /**
         * With a null JSON object, type and message stay empty strings. A missing key makes
         * getString throw, and the catch replaces both fields with the generic values.
         */
        public StatsClientError( int statusCode, JSONObject jsonError )
        {
            mStatusCode = statusCode;
            if ( jsonError != null ) {
                try {
                    mType = jsonError.getString( "Type" );
                    mMessage = jsonError.getString( "Message" );
                }
                catch( Exception e )
                {
                    Log.e( TAG, "Failed to create error object: " + e.getMessage() );
                    mType = "Error";
                    mMessage = "An unknown error occurred.";
                }
            }
        }

        public int statusCode() { return mStatusCode; }
        public String type() { return mType; }
        public String message() { return mMessage; }
    }

    /**
     * Receives the result of a stats post.
     */
    public interface StatsPostListener
    {
        public void onStatsPostFailed( StatsClientError error );
        public void onStatsPostSuccess( boolean success );
    }

    /**
     * Defines the interface between our app and the remote service to post stats data
     */
    public interface StatsInterface
    {
        @POST("/api/stats")
        Call<ResponseBody> postStats( @Body RequestBody data, @QueryMap Map<String, String> options );
    }

    /**
     * string() consumes the body, so it can be read only once. A null body, or one that is not
     * JSON, yields the generic error with the same status code.
     */
    private StatsClientError createStatsClientErrorFromBody( int statusCode, ResponseBody errorBody )
    {
        StatsClientError error;
        if ( errorBody != null )
        {
            try
            {
                String string = errorBody.string();
                JSONObject errorJSON = new JSONObject( string );
                error = new StatsClientError( statusCode, errorJSON );
                return error;
            }
            catch ( Exception e )
            {
                Log.e( TAG, "Error serializing JSON error: " + e.getMessage() );
            }
        }

        error = new StatsClientError( statusCode, "Error", "An unknown error occurred." );
        return error;
    }

    /**
     * Builds a new stats interface instance for posting stats to online.
     *
     * @return a valid StatsInterface instance for posting a new set of stats data.
     */
    public StatsInterface buildStatsInterface()
    {
        // BASIC logging prints the request and response lines. The base URL is built from the
        // scheme, host and port constants above.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel( HttpLoggingInterceptor.Level.BASIC );

        OkHttpClient.Builder client = new OkHttpClient.Builder();
        client.addInterceptor( logging );

        HttpUrl.Builder baseUrl = new HttpUrl.Builder();
        baseUrl.scheme( STATS_SCHEME );
        baseUrl.host( STATS_HOST );
        baseUrl.port( STATS_PORT );

        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl( baseUrl.build() );
        builder.client( client.build() );
        builder.addConverterFactory( retrofit2.a.a.a_2.a() );

        Retrofit retrofit = builder.build();
        return retrofit.create( StatsInterface.class );
    }

    /**
     * Builds a new stats interface and begins an asynchronous request to upload current stats data
     */
    public void postStats( String data, Map<String, String> options, final StatsPostListener listener )
    {
        // Empty data or null options return without sending anything and without calling the
        // listener.
        if ( data == null || data.length() == 0 )
        {
            return;
        }
        if ( options == null ) {
            return;
        }

        final RequestBody postData = RequestBody.create( MediaType.parse( "application/json" ), data );
        final StatsInterface statsInterface = buildStatsInterface();
        Call<ResponseBody> call = statsInterface.postStats( postData, options );
        // A null listener still sends the request; the result is then dropped.
        call.enqueue( new Callback<ResponseBody>() {
            @Override
            public void onResponse( Call<ResponseBody> call, Response<ResponseBody> response )
            {
                // isSuccessful covers status codes 200 to 299; anything else is reported as a
                // failure with the server's status code.
                if ( response.isSuccessful() )
                {
                    if ( listener != null ) {
                        listener.onStatsPostSuccess( true );
                    }
                }
                else
                {
                    // Report error
                    if ( listener != null )
                    {
                        StatsClientError error = createStatsClientErrorFromBody( response.code(), response.errorBody() );
                        listener.onStatsPostFailed( error );
                    }
                }
            }

            @Override
            public void onFailure( Call<ResponseBody> call, Throwable error ) {
                if ( listener != null ) {
                    StatsClientError commError = new StatsClientError( StatsClientError.STATUS_CODE_UNKNOWN, "Error", error.getMessage() );
                    listener.onStatsPostFailed( commError );
                }
            }
        });
    }
}
