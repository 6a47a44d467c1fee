package com.pelvador.uilibs;

import android.content.Context;
import android.text.TextUtils;

import com.pelvador.uilibs.bean.CollectBean;
import com.alritec.commonlib.http.HttpUtils;
import com.alritec.commonlib.utils.GsonInstance;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

public class RequestController {


    /**
     * 收藏Post请求
     *
     * @param businessId  业务id
     * @param collectName 收藏名称
     */
    public Observable<CollectBean> collectPostRequest(Context context, String url, String businessId, String collectName) {
        HashMap<String, String> postParams = new HashMap<>();
        postParams.put("businessId", businessId);
        postParams.put("businessType", "10");
        postParams.put("collectName", collectName);
        // The body is parsed as CollectBean and delivered on the main thread.
        return Observable.create((ObservableEmitter<String> emitter) -> HttpUtils.getInsatance(context).simplePostRequest(url, postParams, new PelvadorRxHttpCallback(emitter)))
                .map(string -> GsonInstance.getIntance().fromJson(string, CollectBean.class)) //收藏返回json
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 收藏Delete请求
     */
    public Observable<Boolean> collectDeleteRequest(Context context, String url) {


        // The response body is ignored: any 200 reply emits true, and every other outcome arrives
        // as an error.
        return Observable.create((ObservableEmitter<String> emitter) ->
                HttpUtils.getInsatance(context).delectRequest(url, new HashMap<String, String>(), new PelvadorRxHttpCallback(emitter)))
                .map(string -> true)
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 收藏判断请求
     */
    public Observable<String> collectGetRequest(Context context, String url) {
        return Observable.create((ObservableEmitter<String> emitter) -> {
            HttpUtils.getInsatance(context).getRequest(url, new PelvadorRxHttpCallback(emitter));
        }).map(string -> {
            // Only the id field is read; a non-empty id is emitted unchanged, and an item that is
            // not collected emits an empty string (RxJava emits no null).
            CollectBean collectBean = GsonInstance.getIntance().fromJson(string, CollectBean.class);
            if (collectBean != null) {
                String id = collectBean.getId();
                if (!TextUtils.isEmpty(id)) {
                    return id;
                }
            }

            return "";
        }).observeOn(AndroidSchedulers.mainThread());
    }


    /**
     * Emits the raw body string with no parsing, delivered on the main thread like the requests
     * above (its error handler shows a dialog).
     */
    public Observable<String> access(Context context, String url) {
        return Observable.create((ObservableEmitter<String> emitter) -> HttpUtils.getInsatance(context).getRequest(url, new PelvadorRxHttpCallback(emitter)))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Adapts the HttpUtils callback to an emitter, so each request ends in exactly one onComplete
     * or onError.
     */
    public static class PelvadorRxHttpCallback implements HttpUtils.HttpCallback {
        private ObservableEmitter<String> emitter;

        public PelvadorRxHttpCallback(ObservableEmitter<String> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void sucCallback(Response response) throws IOException {
            // Only 200 counts as success; any other code, including other 2xx codes, becomes an
            // error whose message is the body text.
            if (response.code() == 200) {
                // An OkHttp body can be read only once, so each branch calls string() a single
                // time.
                emitter.onNext(response.body().string());
                emitter.onComplete();
            } else {
                emitter.onError(new Throwable(response.body().string()));
            }
        }

        @Override
        public void failedCallback(String message) {
            emitter.onError(new Throwable(message));
        }
    }
}
