/*
 * Fragment that lists news titles from the server and opens a tapped item's link in
 * BannerActivity. After the layout is inflated, an asynchronous GET asks for page 1. Gson parses
 * the response into NewsOfList, and its nested data.data list supplies both the shown titles and
 * the opened links. Titles are added in list order, so each row position matches the same index in
 * that list. On failure a short toast is shown.
 */
package com.calridex.agrisong.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.calridex.agrisong.BannerActivity;
import com.calridex.agrisong.R;
import com.calridex.agrisong.application.MyApplication;
import com.calridex.agrisong.bean.NewsOfList;
import com.calridex.agrisong.utils.Urlparams;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;

public class NewsFragment extends Fragment {
    private ListView lv_news_list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_news, container, false);
        lv_news_list = (ListView) v.findViewById(R.id.lv_news_list);
        getDataFromServer();
        return v;
    }

    private void getDataFromServer() {
        String newsUrl = Urlparams.API_URL + "news?page=1";
        ((MyApplication) getActivity().getApplication()).getClient().get(newsUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Final so the click listener below can still read it after this callback returns.
                final NewsOfList news = new Gson().fromJson(new String(responseBody), NewsOfList.class);
                ArrayList<String> titles = new ArrayList<>();
                for (NewsOfList.dataq item : news.data.data) {
                    titles.add(item.title);
                }
                // Uses the platform's one-line text row layout, showing each title as plain text.
                lv_news_list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
                lv_news_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), BannerActivity.class);
                        // The adapter position indexes news.data.data directly; for example,
                        // tapping the third row opens the link of element 2.
                        intent.putExtra("url", news.data.data.get(position).link);
                        startActivity(intent);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(getActivity(), "获取资讯失败", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
