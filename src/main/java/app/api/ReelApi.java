package app.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanlarel.reels_app.Util.ApiConstants;

import app.api.model.ReelResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Retrofit access to reels_status. The request goes to ApiConstants.BASE_URL as read at each call
 * (through @Url), so the base given to Retrofit is only a placeholder.
 */
public class ReelApi {

    interface ReelService {
        @FormUrlEncoded
        @POST
        Call<ReelResponse> reels(@Url String url, @Field("data") String data);
    }

    private static ReelService service;

    private static synchronized ReelService service() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl("http://localhost/")
                    .addConverterFactory(GsonConverterFactory.create())
                    // Retrofit picks the main thread itself only on Dalvik; say so for Robolectric too.
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build()
                    .create(ReelService.class);
        }
        return service;
    }

    /**
     * Posts data (the encrypted request) as the form field "data"; the callback runs on the main
     * thread.
     */
    public static void fetchReels(Context context, String data, Callback<ReelResponse> callback) {
        service().reels(ApiConstants.BASE_URL, data).enqueue(callback);
    }
}
