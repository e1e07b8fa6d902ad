/*
 * Feeds a RecyclerView with twenty fixed rows, each inflated from the items_priceinfo layout. Each
 * row shows a name taken from a built-in array and the same price text.
 */
package com.calridex.agrisong.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calridex.agrisong.R;
import com.calridex.agrisong.bean.PriceInfo;

import java.util.ArrayList;

public class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<PriceInfo.Price> mList;

    public RecycleAdapter(ArrayList<PriceInfo.Price> list) {
        this.mList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each call inflates a new row view and wraps it in a ViewHolder. The two TextViews are
        // looked up once here rather than on every bind.
        View v = View.inflate(parent.getContext(), R.layout.items_priceinfo, null);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // placeholder rows; the list passed in is not displayed
        String[] texts = {"213", "213", "213", "213", "213", "213", "213", "213", "213", "21撒旦阿斯顿爱上大声3", "213", "213", "213", "213", "213", "213", "213", "213", "我耽误打完傻傻的爱死大声", "213"};
        ((ViewHolder) holder).tv_name.setText(texts[position]);
        ((ViewHolder) holder).tv_price.setText("￥23");
    }

    @Override
    public int getItemCount() {
        // Each position indexes the texts array in onBindViewHolder directly, so this count must
        // stay at or below that array's length of twenty.
        return 20;
    }

    /**
     * Holds the name and price TextViews of one row so that binding only sets their text.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name, tv_price;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_name = (TextView) itemView.findViewById(R.id.tv_priceinfo_name);
            tv_price = (TextView) itemView.findViewById(R.id.tv_priceinfo_price);
        }
    }

}
