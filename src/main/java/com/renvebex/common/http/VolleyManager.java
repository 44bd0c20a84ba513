/*
 * Keeps one Volley request queue and one image loader in static fields, and offers static helpers
 * that build string, JSON and image requests and hand their results to a NetworkCallBack or an
 * ImageView. getInstance must run once before the helpers, because the constructor stores the
 * application context that getRequestQueue needs and creates the image loader that the image
 * helpers use. Each request is tagged with GET_REQUEST, POST_REQUEST or IMAGE_REQUEST before it is
 * queued. Two JSON helpers read a single field out of a response, returning a fallback instead of
 * throwing.
 */
package com.renvebex.common.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VolleyManager {

    /**
     * All state is static, so every caller shares one queue and one image loader for the life of
     * the process.
     */
    private static VolleyManager mInstance;
    private static Context mCtx;
    private static RequestQueue mRequestQueue;
    private static ImageLoader mImageLoader;

    public static final int RESULT_SUCC = 1;
    public static final String STR_RESULT = "result";
    /**
     * The same boxed Integer objects are reused as request tags, so every request of one kind
     * carries an identical tag object that Volley's RequestQueue.cancelAll(tag) can match.
     */
    public static final Integer GET_REQUEST = 1001;
    public static final Integer POST_REQUEST = 1002;
    public static final Integer IMAGE_REQUEST = 1003;

    private VolleyManager(Context ctx) {
        // The context must be stored before getRequestQueue runs on the next line, since that
        // method builds the queue from mCtx.
        mCtx = ctx.getApplicationContext();
        mRequestQueue = getRequestQueue();

        // The image loader shares the request queue and keeps decoded bitmaps in an LruBitmapCache
        // sized from this context.
        mImageLoader = new ImageLoader(mRequestQueue, new LruBitmapCache(LruBitmapCache.getCacheSize(mCtx)));
    }

    /**
     * Only the first caller's application context is kept, and later contexts are ignored. The
     * queue itself is built from it.
     */
    public static synchronized VolleyManager getInstance(Context context) {
        if(null == mInstance){
            mInstance = new VolleyManager(context);
        }
        return mInstance;
    }

    /**
     * Builds the queue lazily on first use; calling this before getInstance fails because mCtx is
     * still null.
     */
    public static RequestQueue getRequestQueue() {
        if(null == mRequestQueue) {
            mRequestQueue = Volley.newRequestQueue(mCtx.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * A null tag leaves the request untagged.
     */
    public static <T> void addToRequestQueue(Request<T> req, Object tag) {
        if(null != tag) {
            req.setTag(tag);
        }
        getRequestQueue().add(req);
    }

    /**
     * Signals use before getInstance instead of returning null.
     */
    public static ImageLoader getImageLoader() {
        if(null == mImageLoader) {
            throw new IllegalStateException("ImageLoader not initialized");
        }
        return mImageLoader;
    }

    /**
     * Decodes the image within the given maximum width and height and sets the bitmap directly, or
     * sets the error resource on failure. It does not go through the shared ImageLoader, so its
     * bitmap is not placed in the LruBitmapCache.
     */
    public static void addImageRequest(String imgUrl, final ImageView mImageView, int imgMaxWidth, int imgMaxHeight,
                                       final int errorImgResource) {
        ImageRequest request = new ImageRequest(imgUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                mImageView.setImageBitmap(bitmap);
            }
        }, imgMaxWidth, imgMaxHeight, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mImageView.setImageResource(errorImgResource);
            }
        });

        VolleyManager.addToRequestQueue(request, IMAGE_REQUEST);
    }

    /**
     * Goes through the shared loader, which shows defaultImgRes while loading and errorImgRes on
     * failure. It reads mImageLoader directly, so before getInstance it fails with a
     * NullPointerException rather than the IllegalStateException from getImageLoader.
     */
    public static void addImageLoaderRequest(String imgUrl, ImageView imageView, int imgMaxWidth, int imgMaxHeight,
                                             int defaultImgRes, int errorImgRes) {
        ImageLoader.ImageListener mImageListener = ImageLoader.getImageListener(imageView, defaultImgRes, errorImgRes);

        mImageLoader.get(imgUrl, mImageListener, imgMaxWidth, imgMaxHeight);
    }

    /**
     * The default and error resources are set before setImageUrl, so they are in place when the
     * view starts loading through the shared loader.
     */
    public static void addNetworkImageViewRequest(String imageUrl, NetworkImageView networkImg, int defaultImgRes, int errorImgRes) {
        networkImg.setDefaultImageResId(defaultImgRes);
        networkImg.setErrorImageResId(errorImgRes);
        networkImg.setImageUrl(imageUrl, mImageLoader);
    }

    /**
     * Volley delivers both callbacks on the main thread, so the NetworkCallBack may update views
     * directly.
     */
    public static void stringRequestUseGet(final String url, final NetworkCallBack<String> networkCallBack) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        networkCallBack.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                networkCallBack.onErrorResponse(error);
            }
        });
        VolleyManager.addToRequestQueue(stringRequest, GET_REQUEST);
    }

    /**
     * The params map is returned from getParams and sent as the form-encoded body; a null or empty
     * map sends no body.
     */
    public static void stringRequestUsePost(final String url, final Map<String, String> params,
                                            final NetworkCallBack<String> networkCallBack) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        networkCallBack.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                networkCallBack.onErrorResponse(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        VolleyManager.addToRequestQueue(stringRequest, POST_REQUEST);
    }

    /**
     * Success and failure are forwarded unchanged to the callback; a response that is not a JSON
     * object reaches onErrorResponse as a parse error.
     */
    public static void jsonObjectRequestUseGet(final String url, final JSONObject jsonRequest,
                                               final NetworkCallBack<JSONObject> networkCallBack) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, jsonRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        networkCallBack.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        networkCallBack.onErrorResponse(error);
                    }
                });
        VolleyManager.addToRequestQueue(jsObjRequest, GET_REQUEST);
    }

    /**
     * jsonRequest is serialized into the POST body; when it is null, Volley sends no body.
     */
    public static void jsonObjectRequestUsePost(final String url, final JSONObject jsonRequest,
                                                final NetworkCallBack<JSONObject> networkCallBack) {
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.POST, url, jsonRequest, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        networkCallBack.onResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        networkCallBack.onErrorResponse(error);
                    }
                });
        VolleyManager.addToRequestQueue(jsObjRequest, POST_REQUEST);
    }

    /**
     * This JsonArrayRequest constructor always issues a GET, which matches the GET_REQUEST tag.
     */
    public static void jsonArrayRequestUseGet(final String url, final NetworkCallBack<JSONArray> networkCallBack) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                networkCallBack.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                networkCallBack.onErrorResponse(error);
            }
        });
        VolleyManager.addToRequestQueue(jsonArrayRequest, GET_REQUEST);
    }

    /**
     * Returns -1 when the string is not a JSON object, the key is missing or JSON null, or the
     * value cannot be read as an int. For example, {"result":1} with key "result" gives 1, while
     * {"result":null} gives -1, so a stored -1 cannot be told apart from a failure.
     */
    public static int getIntByKey(String responseStr, String key){
        JSONObject response = null;
        try {
            response = new JSONObject(responseStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int result = -1;
        if(response != null && isNotEmpty(response, key)){
            try {
                result = response.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 检查Json对象中是存在指定的属性
     * @param jason jason对象
     * @param property 属性名称
     * @return 是否存在，并且非空
     */
    public static boolean isNotEmpty(JSONObject jason, String property) {
        boolean ret = false;
        try {
            // has alone is not enough, because a key set to JSON null still exists; comparing with
            // JSONObject.NULL treats it as empty. A null jason throws a NullPointerException,
            // which is not caught here.
            if (jason.has(property) && !jason.get(property).equals(JSONObject.NULL)) {
                ret = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
